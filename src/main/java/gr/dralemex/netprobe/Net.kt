/*
 * Formats, parses and classifies InetAddress values; addresses travel as "host|port" with the zone
 * suffix stripped, so IPv6 colons need no brackets and parseAddr splits at the last pipe.
 */
package gr.dralemex.netprobe

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress

/** Adress-Hilfen. */

fun InetAddress.hostOf(): String = hostAddress.substringBefore('%')

fun formatAddr(a: InetAddress, port: Int): String = "${a.hostOf()}|$port"

fun parseAddr(s: String): InetSocketAddress? {
    val i = s.lastIndexOf('|')
    if (i <= 0) return null
    val port = s.substring(i + 1).toIntOrNull() ?: return null
    // A bad host or an out-of-range port gives null rather than an exception.
    return runCatching { InetSocketAddress(InetAddress.getByName(s.substring(0, i)), port) }.getOrNull()
}

fun InetAddress.familyOf(): Int = if (this is Inet6Address) 6 else 4

fun InetAddress?.kindOf(): String {
    val a = this ?: return "unknown"
    if (a.isLoopbackAddress) return "loopback"
    if (a.isLinkLocalAddress) return "linklocal"
    val b = a.address
    // Bytes are signed, so masking turns a stored -64 back into 192.
    val b0 = b[0].toInt() and 0xFF
    val b1 = b[1].toInt() and 0xFF
    if (a is Inet4Address) {
        if (b0 == 10) return "private"
        if (b0 == 172 && b1 in 16..31) return "private"
        if (b0 == 192 && b1 == 168) return "private"
        if (b0 == 100 && b1 in 64..127) return "cgnat"
        return "public"
    }
    if (a is Inet6Address) {
        // Clearing the low bit matches both fc and fd, the fc00::/7 range.
        val hi = b0 and 0xFE
        if (hi == 0xFC) return "ula"
        // Top three bits 001 mark 2000::/3.
        if ((b0 and 0xE0) == 0x20) return "global"
        return "other"
    }
    return "unknown"
}

fun InetAddress?.sameHost(b: InetAddress?): Boolean {
    if (this == null || b == null) return false
    // Zones are ignored, so fe80::1%eth0 equals fe80::1%wlan0.
    return hostOf() == b.hostOf()
}
