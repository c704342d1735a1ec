/*
 * Encodes a field map as one UTF-8 string of key=value pairs joined by ';', and decodes such a
 * string back into a map.
 */
package gr.dralemex.netprobe

/** Nachrichtenformat: key=value, mit ';' getrennt. */
object Msg {
    fun encode(fields: Map<String, Any?>): ByteArray =
        fields.entries
            .filter { it.value != null }
            .joinToString(";") { "${it.key}=${clean(it.value.toString())}" }
            .toByteArray(Charsets.UTF_8)

    fun decode(buf: ByteArray, len: Int): Map<String, String> =
        String(buf, 0, len, Charsets.UTF_8)
            .split(';')
            .mapNotNull { part ->
                val i = part.indexOf('=')
                // Parts with no key are dropped, and only the first '=' splits, so "a=b=c" yields
                // a to "b=c".
                if (i <= 0) null else part.substring(0, i) to part.substring(i + 1)
            }.toMap()

    fun clean(v: String): String = v.replace(';', ',').replace('=', ':').replace('\n', ' ')
}
