/*
 * Tests Prober end to end against StubServer on loopback, and also tests the Msg codec and the
 * address helpers. Each run returns a list of rows, and each row maps field names to strings. One
 * row is produced per address family tried, so configs limited to IPv4 give exactly one row. One
 * test wraps JvmNetEnv so every UDP socket behaves as if behind a NAT whose mapping expires.
 */
package gr.dralemex.netprobe

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import probeserver.StubServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import kotlin.concurrent.thread

class ProberTest {
    /**
     * Keeps holds in the order given and fixes families to IPv4, which is why callers take
     * .single().
     */
    private fun cfg(srv: StubServer, vararg holds: Int, pair: String? = null) =
        ProbeConfig(host = "127.0.0.1", token = "t0k", label = "t", p1 = srv.p1, p2 = srv.p2, pairCode = pair,
            holdsSec = holds.toList(), families = setOf(4))

    @Test
    fun twoClientsWithOnePairCodeMeetAndRelay() {
        stubServer().use { srv ->
            val rows = arrayOfNulls<Map<String, String>>(2)
            (0..1).map { i -> thread { rows[i] = Prober(cfg(srv, pair = "p7"), JvmNetEnv) {}.run().single() } }.forEach { it.join() }
            rows.forEach { row ->
                assertEquals("direct", row!!["pair"])
                assertEquals("ok", row["relay"])
                assertEquals("0", row["relay_loss_pct"])
            }
        }
    }

    @Test
    fun errorPaths() {
        // Unknown host: one row, nothing else tried.
        val dns = Prober(ProbeConfig(host = "nosuch.invalid", token = "t", label = "t"), JvmNetEnv) {}.run()
        assertEquals("dns_failed", dns.single()["error"])
        assertEquals("0", dns.single()["fam"])

        // No UDP answer (nothing on p1): TCP is still tried; no IPv6 address; the HTTPS check fails.
        val dead = freePort()
        val rows = Prober(ProbeConfig(host = "127.0.0.1", token = "t", label = "t", p1 = dead, p2 = dead,
            httpsUrl = "http://127.0.0.1:$dead/ping"), JvmNetEnv) {}.run()
        assertEquals(listOf("4", "6"), rows.map { it["fam"] })
        assertEquals("blocked", rows[0]["udp"])
        assertEquals("fail:ConnectException", rows[0]["tcp"])
        assertNull(rows[0]["holds"])
        assertEquals("no_server_addr", rows[1]["udp"])
        rows.forEach { assertEquals("fail:ConnectException", it["https"]) }
    }

    /** A NAT on the test's side: it drops what comes in after [lifetimeMs] without outbound traffic. */
    private class NatSocket(val lifetimeMs: Long) : DatagramSocket() {
        /**
         * Time of the last outbound datagram; every send refreshes it, and receive measures the
         * mapping's age from it.
         */
        @Volatile var lastOut = System.currentTimeMillis()
        override fun send(p: DatagramPacket) { lastOut = System.currentTimeMillis(); super.send(p) }
        /**
         * Drops any datagram that arrives more than lifetimeMs after the last send and waits
         * again. The timeout shrinks to what is left of the original, so the total wait never
         * exceeds it. Example: with soTimeout 5000, a dropped datagram at 3000 ms leaves 2000 ms.
         * If soTimeout is 0, the first dropped datagram ends in SocketTimeoutException.
         */
        override fun receive(p: DatagramPacket) {
            val deadline = System.currentTimeMillis() + soTimeout
            while (true) {
                super.receive(p)
                if (System.currentTimeMillis() - lastOut <= lifetimeMs) return
                soTimeout = (deadline - System.currentTimeMillis()).toInt().takeIf { it > 0 } ?: throw SocketTimeoutException()
            }
        }
    }

    @Test
    fun holdsThatOutliveTheMappingExpire() {
        stubServer().use { srv ->
            val natEnv = object : NetEnv by JvmNetEnv { override fun newUdp(): DatagramSocket = NatSocket(2000) }
            // Holds are given as 3, 1, but the result lists 1 first. The 1 s hold is answered
            // inside the 2 s lifetime; the 3 s one is dropped.
            val row = Prober(cfg(srv, 3, 1), natEnv) {}.run().single()
            assertEquals("1:ok,3:expired", row["holds"])
            assertEquals("1", row["nat_timeout_ok_s"])
            assertEquals("3", row["nat_timeout_fail_s"])
        }
    }

    @Test
    fun messagesKeepTheirFieldsApart() {
        // Inside values, ';' becomes ',', '=' becomes ':' and a newline becomes a space; null
        // fields are left out.
        val bytes = Msg.encode(mapOf("t" to "x;y=z\nw", "n" to null, "q" to 3))
        assertEquals("t=x,y:z w;q=3", bytes.toString(Charsets.UTF_8))
        // Decoding skips parts without '=' or with an empty key and splits each part only at its
        // first '='.
        val raw = "a=1;junk;=v;b=c=d".toByteArray()
        assertEquals(mapOf("a" to "1", "b" to "c=d"), Msg.decode(raw, raw.size))
    }

    @Test
    fun addressesRoundTripAndClassify() {
        val v6 = InetAddress.getByName("2001:db8::1")
        // IPv6 is written in full, uncompressed and without brackets, before the '|' and the port.
        assertEquals("2001:db8:0:0:0:0:0:1|3478", formatAddr(v6, 3478))
        assertEquals(v6, parseAddr(formatAddr(v6, 3478))!!.address)
        assertEquals(3478, parseAddr("127.0.0.1|3478")!!.port)
        // An empty host, a missing port or a non-numeric port all give null.
        listOf("|1", "127.0.0.1", "127.0.0.1|x").forEach { assertNull(it, parseAddr(it)) }
        // The pairs sit on range edges: 172.16 is private but 172.32 public, 100.64 is cgnat but
        // 100.128 public, and 3fff::1 is global but 4000::1 other.
        val kinds = mapOf("10.1.2.3" to "private", "172.16.0.1" to "private", "172.32.0.1" to "public",
            "192.168.1.1" to "private", "100.64.0.1" to "cgnat", "100.128.0.1" to "public", "203.0.113.5" to "public",
            "127.0.0.1" to "loopback", "169.254.1.1" to "linklocal", "fe80::1" to "linklocal", "fd00::1" to "ula",
            "fc00::1" to "ula", "2a00::1" to "global", "3fff::1" to "global", "4000::1" to "other")
        kinds.forEach { (ip, kind) -> assertEquals(ip, kind, InetAddress.getByName(ip).kindOf()) }
        assertEquals("unknown", null.kindOf())
        assertEquals(false, InetAddress.getByName("10.0.0.1").sameHost(null))
        // The IPv6 scope id (%1) is ignored when comparing hosts.
        assertEquals(true, InetAddress.getByName("fe80::1%1").sameHost(InetAddress.getByName("fe80::1")))
    }
}
