/*
 * Tests the command-line entry point. One test starts it as a separate JVM process to check the
 * usage message and exit code 2. The other calls main in-process against a StubServer and reads
 * the printed result row. freePort and stubServer are shared with the other test classes here and
 * with MainActivityTest.
 */
package gr.dralemex.netprobe

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import probeserver.StubServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.ServerSocket

/**
 * Binds port 0 so the system picks an unused port, then closes the socket and returns that number.
 */
fun freePort() = ServerSocket(0).use { it.localPort }

/** The stand-in server with token t0k on free ports. */
fun stubServer() = StubServer("t0k", freePort(), freePort(), freePort()).start()

class CliTest {
    @Test
    fun missingServerOrTokenPrintsUsageAndExits2() {
        for (args in listOf(emptyList(), listOf("--server", "localhost"))) {
            // Relaunches the running JVM binary with the test classpath, so CliKt runs in its own
            // process and its exit code can be read.
            val java = ProcessHandle.current().info().command().get()
            val p = ProcessBuilder(listOf(java, "-cp", System.getProperty("java.class.path"), "gr.dralemex.netprobe.CliKt") + args).start()
            val err = p.errorStream.bufferedReader().readText()
            assertEquals(2, p.waitFor())
            assertTrue(err, err.startsWith("usage: --server HOST --token TOKEN"))
        }
    }

    @Test
    fun roundAgainstTheServerPrintsItsRow() {
        stubServer().use { srv ->
            val out = ByteArrayOutputStream()
            val stdout = System.out
            // Captures stdout; the finally restores it even when main throws.
            System.setOut(PrintStream(out, true))
            try {
                main(arrayOf("--server", "127.0.0.1", "--token", "t0k", "--p1", "${srv.p1}", "--p2", "${srv.p2}",
                    "--holds", "1", "--fam", "4", "--https", "http://127.0.0.1:${srv.httpPort}/ping", "--label", "c1"))
            } finally {
                System.setOut(stdout)
            }
            val text = out.toString()
            assertTrue(text, "report stored on server" in text)
            // Takes the last probe_ver= line, splits it on two spaces and cuts each part at its
            // first '=', so a value may itself contain '='.
            val row = text.lines().last { it.startsWith("probe_ver=") }.split("  ").associate { it.substringBefore('=') to it.substringAfter('=') }
            for ((k, v) in mapOf("label" to "c1", "fam" to "4", "udp" to "ok", "nat" to "none", "mapping" to "eim",
                "filtering" to "eif", "inbound_unsolicited" to "true", "tcp" to "ok", "holds" to "1:ok",
                "nat_timeout_ok_s" to "1", "pair" to "skipped", "relay" to "skipped", "https" to "ok")) {
                assertEquals(k, v, row[k])
            }
        }
    }
}
