/*
 * Stand-in for the probe server that the CLI and the app talk to; the real server is not part of
 * this project. Written from what Prober sends and waits for, no more: UDP on p1 and p2, the TCP
 * echo on p1 and an HTTP "pong" for the https check, on loopback for IPv4 and IPv6 where the
 * machine has them. Every answer is computed from the datagram that came in.
 */
package probeserver

import com.sun.net.httpserver.HttpServer
import gr.dralemex.netprobe.Msg
import gr.dralemex.netprobe.formatAddr
import gr.dralemex.netprobe.hostOf
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.SocketException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class StubServer(val token: String, val p1: Int = 3478, val p2: Int = 3479, val httpPort: Int = 8080) : AutoCloseable {
    private val timer = Executors.newSingleThreadScheduledExecutor()
    private val open = mutableListOf<AutoCloseable>()
    private val sessions = HashMap<String, LinkedHashMap<String, Member>>()

    /** A client of a pair or relay session, as last heard from. */
    private class Member(val id: String, val addr: InetSocketAddress, val sock: DatagramSocket, val c: String, val at: Long)

    fun start(): StubServer {
        for (host in listOf("127.0.0.1", "::1")) {
            val addr = InetAddress.getByName(host)
            // A machine without this loopback address serves the other family alone.
            val udp1 = try { DatagramSocket(InetSocketAddress(addr, p1)) } catch (e: SocketException) { continue }
            val udp2 = DatagramSocket(InetSocketAddress(addr, p2))
            val tcp = ServerSocket(p1, 50, addr)
            val http = HttpServer.create(InetSocketAddress(addr, httpPort), 0)
            http.createContext("/") { ex ->
                val body = "pong".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            http.start()
            open += listOf(udp1, udp2, tcp, AutoCloseable { http.stop(0) })
            thread(isDaemon = true) { serveUdp(udp1, udp2) }
            thread(isDaemon = true) { serveUdp(udp2, udp1) }
            thread(isDaemon = true) { serveTcp(tcp) }
        }
        return this
    }

    override fun close() {
        open.forEach { runCatching { it.close() } }
        timer.shutdownNow()
    }

    private fun serveUdp(s: DatagramSocket, other: DatagramSocket) {
        val buf = ByteArray(1500)
        while (true) {
            val p = DatagramPacket(buf, buf.size)
            try { s.receive(p) } catch (e: IOException) { return }
            val m = Msg.decode(buf, p.length)
            // A datagram with another token gets no answer.
            if (m["k"] != token) continue
            try { handle(m, p.socketAddress as InetSocketAddress, s, other) } catch (e: Exception) {
                println("bad ${m["t"]} from ${p.socketAddress}: $e")
            }
        }
    }

    private fun handle(m: Map<String, String>, from: InetSocketAddress, s: DatagramSocket, other: DatagramSocket) {
        val n = m["n"]
        when (m["t"]) {
            "hello" -> send(s, from, "t" to "seen", "n" to n, "ip" to from.address.hostOf(), "port" to from.port)
            "filter" -> {
                send(s, from, "t" to "filter_same", "n" to n)
                send(other, from, "t" to "filter_other", "n" to n)
            }
            "unsol" -> send(s, InetSocketAddress(from.address, m.getValue("lp").toInt()), "t" to "unsol", "n" to n)
            "hold" -> {
                send(s, from, "t" to "hold_ack", "n" to n)
                timer.schedule({ send(s, from, "t" to "held", "n" to n) }, m.getValue("d").toLong(), TimeUnit.SECONDS)
            }
            "join" -> join("pair", m, from, s).forEach { peer ->
                send(peer.sock, peer.addr, *punch(m["id"].orEmpty(), from, m["c"].orEmpty()))
                send(s, from, *punch(peer.id, peer.addr, peer.c))
            }
            "rjoin" -> send(s, from, "t" to "rjoined", "n" to n, "peers" to join("relay", m, from, s).size + 1)
            "rfwd" -> join("relay", m, from, s).forEach { peer ->
                send(peer.sock, peer.addr, "t" to "rdata", "p" to m["p"], "q" to m["q"])
            }
            "report" -> {
                println("report " + Msg.encode(m - "k" - "t" - "n").toString(Charsets.UTF_8))
                send(s, from, "t" to "report_ok", "n" to n)
            }
        }
    }

    private fun punch(id: String, addr: InetSocketAddress, c: String) =
        arrayOf("t" to "punch", "peer" to formatAddr(addr.address, addr.port), "c" to c, "pid" to id)

    /**
     * Adds or refreshes the sender in its session (kind, s and r) and returns the other clients
     * heard from in the last 10 s; clients resend joins more often than that while they wait.
     */
    @Synchronized
    private fun join(kind: String, m: Map<String, String>, from: InetSocketAddress, s: DatagramSocket): List<Member> {
        val session = sessions.getOrPut("$kind|${m["s"]}|${m["r"]}") { LinkedHashMap() }
        val now = System.currentTimeMillis()
        session.values.removeIf { now - it.at > 10_000 }
        val id = m["id"].orEmpty()
        session[id] = Member(id, from, s, m["c"].orEmpty(), now)
        return session.values.filter { it.id != id }
    }

    private fun serveTcp(server: ServerSocket) {
        while (true) {
            val client = try { server.accept() } catch (e: IOException) { return }
            thread(isDaemon = true) {
                runCatching {
                    client.use {
                        val out = it.getOutputStream().bufferedWriter()
                        it.getInputStream().bufferedReader().forEachLine { line ->
                            if (line.startsWith("ping ")) { out.write("pong ${line.removePrefix("ping ")}\n"); out.flush() }
                        }
                    }
                }
            }
        }
    }

    private fun send(s: DatagramSocket, to: InetSocketAddress, vararg fields: Pair<String, Any?>) {
        val data = Msg.encode(mapOf(*fields))
        s.send(DatagramPacket(data, data.size, to))
    }
}

/** Starts the stand-in: --token T [--p1 3478] [--p2 3479] [--http 8080]. */
fun main(args: Array<String>) {
    val opts = args.toList().chunked(2).associate { it[0].removePrefix("--") to it[1] }
    val server = StubServer(
        token = opts["token"] ?: error("usage: --token T [--p1 3478] [--p2 3479] [--http 8080]"),
        p1 = opts["p1"]?.toInt() ?: 3478,
        p2 = opts["p2"]?.toInt() ?: 3479,
        httpPort = opts["http"]?.toInt() ?: 8080,
    ).start()
    println("stand-in probe server: udp ${server.p1} and ${server.p2}, tcp ${server.p1}, http ${server.httpPort}")
    Thread.currentThread().join()
}
