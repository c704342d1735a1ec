package gr.dralemex.netprobe

import java.security.SecureRandom

private val rng = SecureRandom()

/**
 * Eight lowercase hex characters from four random bytes, e.g. bytes 0a ff 01 10 give "0aff0110".
 */
fun randomId(): String {
    val b = ByteArray(4)
    rng.nextBytes(b)
    return b.joinToString("") { "%02x".format(it) }
}
