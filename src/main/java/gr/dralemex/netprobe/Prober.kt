package gr.dralemex.netprobe

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * One full measurement round against the probe server.
 *
 * NAT mapping timeouts are measured by HOLDING an open socket in background threads
 * while the other experiments use their own sockets on the same network.
 */
class Prober(
    private val cfg: ProbeConfig,
    private val env: NetEnv,
    private val log: (String) -> Unit
) {
    /** Run the round (one result map per address family) and report it to the
     *  server. Disabled families never touch the network. */
    fun run(): List<Map<String, String>> {
        // A failed DNS lookup ends the whole round with one family-0 result carrying dns_failed.
        // Nothing is reported to the server, because no server address is known.
        val serverAddrs = try {
            env.resolve(cfg.host)
        } catch (e: Exception) {
            log("DNS lookup of ${cfg.host} failed: ${e.message}")
            return listOf(base(0) + ("error" to "dns_failed"))
        }
        // The global IPv6 flag is computed once per round and added to every family's result.
        val localGlobalV6 = env.localAddresses().any {
            it.familyOf() == 6 && it.kindOf() == "global"
        }
        log("Server ${cfg.host}: ${serverAddrs.joinToString { it.hostOf() }}; " +
            "local global IPv6: $localGlobalV6")
        // TLS is shared by both families — measure it once per round.
        val tls = https()

        // Families run in fixed order, 4 then 6, restricted to cfg.families; for example, families
        // {6} yields a one-element list. Each family is reported as soon as it is built, before
        // the next family starts.
        return listOf(4, 6).filter { it in cfg.families }.map { fam ->
            val srvAddr = serverAddrs.firstOrNull { it.familyOf() == fam }
            // A family without a server address still yields a result map. report then returns at
            // once because srvAddr is null.
            val result = (if (srvAddr == null) {
                log("IPv$fam: server has no IPv$fam address, skipped")
                base(fam) + ("udp" to "no_server_addr")
            } else {
                runFamily(fam, srvAddr)
            }) + ("local_v6_global" to localGlobalV6.toString()) + tls
            report(result, srvAddr)
            result
        }
    }

    /**
     * These are the header fields shared by every result. deviceInfo is added last, so its keys
     * override header keys with the same name.
     */
    private fun base(fam: Int) = linkedMapOf(
        "probe_ver" to "1", "label" to cfg.label, "net" to cfg.networkLabel,
        "round" to cfg.round.toString(), "fam" to fam.toString(), "cid" to cfg.clientId
    ) + cfg.deviceInfo

    /**
     * The steps must run in this order: reflect decides whether any UDP experiment runs. The holds
     * then run concurrently on their own sockets while the other tests run one after another on
     * this thread.
     */
    private fun runFamily(fam: Int, srvAddr: InetAddress): Map<String, String> {
        val r = mutableMapOf<String, String>()
        r += base(fam)
        val srv1 = InetSocketAddress(srvAddr, cfg.p1)
        val srv2 = InetSocketAddress(srvAddr, cfg.p2)
        log("-- IPv$fam on ${cfg.networkLabel} --")

        // Without a UDP reply only TCP is tried, so the map lacks the mapping, filtering, holds
        // and timeout keys.
        if (!reflect(r, srv1, srv2)) {
            log("IPv$fam: no UDP reply from the server (UDP blocked or no IPv$fam connectivity)")
            tcp(r, srvAddr)
            return r
        }

        // Start the long holds first, then run everything else while they hold their sockets.
        val holdResults = ConcurrentHashMap<Int, String>()
        // One thread is started per hold duration, and results are keyed by duration. If holdsSec
        // repeats a duration, the threads share one entry and the last one to finish wins.
        val holdThreads = cfg.holdsSec.map { d ->
            thread(name = "hold-$d") { holdResults[d] = hold(srv1, d) }
        }
        filter(r, srv1)
        unsolicited(r, srv1)
        tcp(r, srvAddr)
        if (cfg.pairCode.isNullOrBlank()) {
            r["pair"] = "skipped"
            r["relay"] = "skipped"
        } else {
            pair(r, srv1)
            relay(r, srv1)
        }

        if (holdThreads.isNotEmpty()) {
            log("IPv$fam: waiting for NAT lifetime tests (up to ${cfg.holdsSec.max() + 5} s)...")
        }
        // join blocks until every hold thread has finished, so holdResults is complete before it
        // is read below.
        holdThreads.forEach { it.join() }
        // Tightest interval: the largest hold of the surviving prefix is the last good one,
        // the smallest hold that did not survive is the first reported failure.
        val sorted = cfg.holdsSec.sorted()
        r["holds"] = sorted.joinToString(",") { "$it:${holdResults[it]}" }
        // Worked example: holds 30:ok, 60:ok, 120:expired, 240:ok give an ok prefix of [30,60], so
        // ok is 60 and fail is 120. The later 240:ok is ignored because the prefix stops at the
        // first non-ok.
        val okPrefix = sorted.takeWhile { holdResults[it] == "ok" }
        // If the first hold failed, or no holds were configured, the ok value is 0.
        r["nat_timeout_ok_s"] = (okPrefix.lastOrNull() ?: 0).toString()
        // The fail key is written only when some hold returned something other than ok.
        sorted.firstOrNull { holdResults[it] != "ok" }?.let { r["nat_timeout_fail_s"] = it.toString() }
        log("IPv$fam: NAT mapping lifetime ${r["holds"]}")
        return r
    }

    /** t=hello to the first port, then the same from the same socket to the second port;
     *  comparing both reflected mappings gives the mapping type. */
    private fun reflect(r: MutableMap<String, String>, srv1: InetSocketAddress, srv2: InetSocketAddress): Boolean {
        // Both hellos leave from this one socket, so the server sees the same local port toward
        // two destination ports.
        env.newUdp().use { s ->
            val t0 = System.nanoTime()
            val a = request(s, srv1, mapOf("t" to "hello"), setOf("seen"))
            // request already retried three times with 1.5 s waits, so blocked means about 4.5 s
            // of silence.
            if (a == null) { r["udp"] = "blocked"; return false }
            r["udp"] = "ok"
            // t0 is taken before the first try, so this RTT includes any retries request needed.
            r["udp_rtt_ms"] = ((System.nanoTime() - t0) / 1_000_000).toString()
            // A missing second reply does not fail reflect; it only makes mapping unknown.
            val b = request(s, srv2, mapOf("t" to "hello"), setOf("seen"))

            // A missing or unparseable ip field becomes null and is passed as such to kindOf and
            // sameHost.
            val mappedIp = runCatching { InetAddress.getByName(a.msg["ip"]) }.getOrNull()
            val mappedPort = a.msg["port"]?.toIntOrNull()
            val localIp = localAddressTowards(srv1)
            r["local_kind"] = localIp.kindOf()
            r["public_kind"] = mappedIp.kindOf()
            r["nat"] = if (mappedIp.sameHost(localIp)) "none" else "yes"
            // The reflected port is compared with the socket's bound port. A missing or
            // non-numeric port gives false.
            r["port_preserved"] = (mappedPort == s.localPort).toString()
            // Example: with the same reflected IP, ports 40000 then 40000 give eim, while 40000
            // then 40001 give dependent.
            r["mapping"] = when {
                b == null -> "unknown"
                b.msg["ip"] != a.msg["ip"] -> "addr_changes"
                b.msg["port"] == a.msg["port"] -> "eim"
                else -> "dependent"
            }
            log("reflect: local ${r["local_kind"]}, public ${r["public_kind"]}, " +
                "NAT ${r["nat"]}, mapping ${r["mapping"]}, port preserved ${r["port_preserved"]}")
            return true
        }
    }

    private fun filter(r: MutableMap<String, String>, srv1: InetSocketAddress) {
        env.newUdp().use { s ->
            var same = false; var other = false
            // There are at most two attempts, each with a fresh nonce and a 1.5 s listen window.
            // The second attempt is skipped once other has been seen.
            repeat(2) {
                if (other) return@repeat
                val n = randomId()
                send(s, srv1, mapOf("t" to "filter", "n" to n))
                val deadline = System.currentTimeMillis() + 1500
                while (System.currentTimeMillis() < deadline) {
                    // Datagrams carrying another nonce, such as late replies to the first attempt,
                    // are skipped.
                    val rx = receive(s, deadline - System.currentTimeMillis()) ?: break
                    if (rx.msg["n"] != n) continue
                    if (rx.msg["t"] == "filter_same") same = true
                    if (rx.msg["t"] == "filter_other") other = true
                }
            }
            // other is checked before same, so seeing both still yields eif.
            r["filtering"] = when {
                other -> "eif"          // same socket accepted datagrams from a peer it never talked to
                same -> "dependent"     // only replies to the exact peer get through
                else -> "no_reply"
            }
            log("filter: ${r["filtering"]} (eif = replies from an uncontacted port get through)")
        }
    }

    private fun unsolicited(r: MutableMap<String, String>, srv1: InetSocketAddress) {
        // Socket a asks the server, through lp, to send to b's local port. b has never sent
        // anything itself.
        env.newUdp().use { a -> env.newUdp().use { b ->
            var got = false
            repeat(2) {
                if (got) return@repeat
                val n = randomId()
                send(a, srv1, mapOf("t" to "unsol", "n" to n, "lp" to b.localPort))
                // b waits up to 2 s for the matching nonce, skipping any other datagram.
                val rx = receiveMatching(b, 2000) { it.msg["t"] == "unsol" && it.msg["n"] == n }
                if (rx != null) got = true
            }
            r["inbound_unsolicited"] = got.toString()
            log("unsolicited inbound: ${if (got) "delivered (no inbound firewall)" else "blocked"}")
        } }
    }

    /** Send the hold request, then sit silent on the SAME socket. */
    private fun hold(srv1: InetSocketAddress, seconds: Int): String {
        // Each hold owns its socket. Nothing is sent after the ack, so only the NAT mapping's idle
        // lifetime decides whether held arrives.
        env.newUdp().use { s ->
            val n = randomId()
            // The nonce is placed in the fields so request reuses it, and held is matched against
            // the same value.
            request(s, srv1, mapOf("t" to "hold", "d" to seconds, "n" to n), setOf("hold_ack"))
                ?: return "no_ack"
            // Example: a 60 s hold waits up to 65 000 ms for held after the ack.
            val held = receiveMatching(s, seconds * 1000L + 5000) {
                it.msg["t"] == "held" && it.msg["n"] == n
            }
            return if (held != null) "ok" else "expired"
        }
    }

    private fun tcp(r: MutableMap<String, String>, srvAddr: InetAddress) {
        // Any exception, including the bad-echo check, becomes a fail result naming the exception
        // class.
        try {
            env.newTcp().use { sock ->
                sock.connect(InetSocketAddress(srvAddr, cfg.p1), 4000)
                // soTimeout applies to each readLine, so one stalled echo fails the whole TCP test
                // after 3 s.
                sock.soTimeout = 3000
                val out = sock.getOutputStream().bufferedWriter()
                val input = sock.getInputStream().bufferedReader()
                val rtts = (1..5).map { i ->
                    val t0 = System.nanoTime()
                    out.write("ping $i\n"); out.flush()
                    val resp = input.readLine()
                    check(resp == "pong $i") { "bad echo" }
                    (System.nanoTime() - t0) / 1_000_000
                }
                r["tcp"] = "ok"
                // The median of five sorted values is index 2; for example, [8,9,12,30,41] gives
                // 12.
                r["tcp_rtt_ms"] = rtts.median().toString()
            }
        } catch (e: Exception) {
            r["tcp"] = "fail:${e.javaClass.simpleName}"
        }
        // tcp_rtt_ms exists only on success, so the parenthetical is left out on failure.
        log("tcp: ${r["tcp"]} ${r["tcp_rtt_ms"]?.let { "($it ms)" } ?: ""}")
    }

    /** Rendezvous through the server, then punch to the peer's candidates. */
    private fun pair(r: MutableMap<String, String>, srv1: InetSocketAddress) {
        // Join, punches and answers all use this one socket, so the mapping the server observed is
        // the one the peer punches to.
        env.newUdp().use { s ->
            val localIp = localAddressTowards(srv1)
            // The only local candidate is this socket's port on the source address toward the
            // server. The list is empty if that lookup fails.
            val candidates = listOfNotNull(
                localIp?.let { formatAddr(it, s.localPort) }
            ).joinToString(",")
            log("pair: waiting for the other phone with code '${cfg.pairCode}' (up to ${cfg.pairWaitMs / 1000} s)...")
            var punch: Map<String, String>? = null
            val deadline = System.currentTimeMillis() + cfg.pairWaitMs
            // The join is resent about every 3 s with a fresh nonce until a punch arrives or
            // pairWaitMs runs out.
            while (punch == null && System.currentTimeMillis() < deadline) {
                send(s, srv1, mapOf("t" to "join", "s" to cfg.pairCode, "r" to cfg.round,
                    "c" to candidates, "n" to randomId()))
                punch = receiveMatching(s, 3000) { it.msg["t"] == "punch" }?.msg
            }
            if (punch == null) {
                r["pair"] = "no_peer"
                log("pair: no peer showed up")
                return
            }
            val targets = linkedMapOf<String, InetSocketAddress>()
            // The address the server saw for the peer is labeled direct, and local candidates
            // equal to it are dropped.
            parseAddr(punch["peer"].orEmpty())?.let { targets["direct"] = it }
            punch["c"].orEmpty().split(',')
                .mapNotNull { parseAddr(it) }
                .filter { it !in targets.values }
                .forEachIndexed { i, a -> targets["lan$i"] = a }
            log("pair: peer ${punch["pid"]} found, punching to ${targets.keys}")

            // sentAt is keyed by the sequence number, which is unique across all targets and
            // bursts.
            val sentAt = HashMap<String, Long>()
            val rtts = mutableListOf<Long>()
            var path: String? = null
            var inbound = false
            var seq = 0
            val start = System.currentTimeMillis()
            var nextSend = start
            var stopAt = start + 12_000
            while (System.currentTimeMillis() < stopAt) {
                val now = System.currentTimeMillis()
                // A burst goes to every target every 150 ms. Bursts stop after 10 RTT samples, but
                // receiving and answering continue until stopAt.
                if (now >= nextSend && rtts.size < 10) {
                    targets.forEach { (label, addr) ->
                        val q = (seq++).toString()
                        sentAt[q] = System.nanoTime()
                        // A failing candidate must not stop the others.
                        runCatching {
                            send(s, addr, mapOf("t" to "pp", "id" to cfg.clientId, "q" to q, "path" to label))
                        }
                    }
                    nextSend = now + 150
                }
                // The wait lasts only until the next burst is due, clamped to 10–150 ms. A timeout
                // simply loops back.
                val rx = receive(s, (nextSend - System.currentTimeMillis()).coerceIn(10, 150)) ?: continue
                when (rx.msg["t"]) {
                    "pp" -> {
                        // Any incoming pp proves the peer reached this socket. It is answered at
                        // its source address, echoing q and path so the peer can time and label
                        // its own path.
                        inbound = true
                        send(s, rx.from, mapOf("t" to "pa", "id" to cfg.clientId,
                            "q" to rx.msg["q"], "path" to rx.msg["path"]))
                    }
                    "pa" -> {
                        // Answers with an unknown sequence number are skipped.
                        val t0 = sentAt[rx.msg["q"]] ?: continue
                        rtts += (System.nanoTime() - t0) / 1_000_000
                        if (path == null) {
                            // Only the first answered target sets path, and that decides between
                            // lan and direct.
                            path = rx.msg["path"]
                            // Example: if the first answer arrives 2 s in, the window ends at 5 s
                            // instead of 12 s.
                            stopAt = minOf(stopAt, System.currentTimeMillis() + 3000) // keep collecting briefly
                        }
                    }
                }
            }
            r["pair"] = when {
                path?.startsWith("lan") == true -> "lan"
                path != null -> "direct"
                inbound -> "one_way"   // peer reached us, but none of our packets were answered
                else -> "fail"
            }
            if (rtts.isNotEmpty()) r["pair_rtt_ms"] = rtts.median().toString()
            log("pair: ${r["pair"]}${r["pair_rtt_ms"]?.let { " ($it ms)" } ?: ""}")
        }
    }

    /** Relay path: both phones exchange pings that the server forwards. */
    private fun relay(r: MutableMap<String, String>, srv1: InetSocketAddress) {
        // The relay test uses a fresh socket with the same pair code and round as pair. All of its
        // traffic goes through srv1.
        env.newUdp().use { s ->
            var peers = 0
            val sentAt = HashMap<String, Long>()
            val rtts = mutableListOf<Long>()
            // This one handler serves every receive loop below. It tracks the peer count, answers
            // the peer's pings through the server and times our own pongs.
            fun handle(rx: Rx) {
                val m = rx.msg
                when (m["t"]) {
                    "rjoined" -> peers = maxOf(peers, m["peers"]?.toIntOrNull() ?: 0)
                    "rdata" -> when (m["p"]) {
                        "ping" -> send(s, srv1, mapOf("t" to "rfwd", "s" to cfg.pairCode,
                            "r" to cfg.round, "p" to "pong", "q" to m["q"]))
                        "pong" -> {
                            // Removing the entry means each ping yields at most one RTT. An
                            // unknown or repeated q returns from handle without effect.
                            val t0 = m["q"]?.let { sentAt.remove(it) } ?: return
                            peers = 2   // an answer proves both sides were joined
                            rtts += (System.nanoTime() - t0) / 1_000_000
                        }
                    }
                }
            }
            // Join with retries until the other side is in the session.
            val joinDeadline = System.currentTimeMillis() + 45_000
            // Each join is followed by up to 2 s of listening, within a 45 s overall limit.
            while (peers < 2 && System.currentTimeMillis() < joinDeadline) {
                send(s, srv1, mapOf("t" to "rjoin", "s" to cfg.pairCode, "r" to cfg.round, "n" to randomId()))
                val until = System.currentTimeMillis() + 2000
                // Pings from a peer that is already running are answered while still joining.
                while (System.currentTimeMillis() < until) handle(receive(s, until - System.currentTimeMillis()) ?: break)
            }
            if (peers < 2) { r["relay"] = "no_peer"; log("relay: peer did not join"); return }

            val pings = 20
            // Twenty pings are sent, one about every 300 ms, with the socket drained in between.
            repeat(pings) { i ->
                sentAt[i.toString()] = System.nanoTime()
                send(s, srv1, mapOf("t" to "rfwd", "s" to cfg.pairCode, "r" to cfg.round,
                    "p" to "ping", "q" to i))
                val until = System.currentTimeMillis() + 300
                while (System.currentTimeMillis() < until) handle(receive(s, until - System.currentTimeMillis()) ?: break)
            }
            // A final 4 s drain collects late pongs and keeps answering the peer's pings.
            val until = System.currentTimeMillis() + 4000
            while (System.currentTimeMillis() < until) handle(receive(s, until - System.currentTimeMillis()) ?: break)

            r["relay"] = if (rtts.isEmpty()) "no_reply" else "ok"
            // Loss uses integer arithmetic: 17 answers out of 20 give (3*100)/20 = 15 %.
            r["relay_loss_pct"] = ((pings - rtts.size) * 100 / pings).toString()
            if (rtts.isNotEmpty()) r["relay_rtt_ms"] = rtts.median().toString()
            log("relay: ${r["relay"]}, rtt ${r["relay_rtt_ms"] ?: "-"} ms, loss ${r["relay_loss_pct"]} %")
        }
    }

    /** Best-effort upload; failures are ignored. */
    private fun report(result: Map<String, String>, srvAddr: InetAddress?) {
        // There is nothing to send to when the family had no server address.
        if (srvAddr == null) return
        // runCatching swallows socket errors, so a failed upload never changes the returned
        // result.
        runCatching {
            env.newUdp().use { s ->
                val ok = request(s, InetSocketAddress(srvAddr, cfg.p1),
                    result + ("t" to "report"), setOf("report_ok"))
                log(if (ok != null) "report stored on server"
                    else "report NOT confirmed by server (results are still shown here)")
            }
        }
    }

    /** Five HTTPS GETs against the configured endpoint. The first one includes the
     *  connection setup; the median of the rest is reported as RTT. */
    private fun https(): Map<String, String> {
        // A null or blank URL adds no https keys at all.
        val url = cfg.httpsUrl?.takeIf { it.isNotBlank() } ?: return emptyMap()
        val times = mutableListOf<Long>()
        return try {
            (1..5).forEach { i ->
                val t0 = System.nanoTime()
                // The i parameter gives each request a distinct URL.
                val conn = env.openHttp(URL("$url?i=$i"))
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.useCaches = false
                val body = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                // The response code is checked after the body is read. HttpURLConnection throws
                // from inputStream on error statuses, which lands in the same catch.
                check(conn.responseCode == 200 && body.startsWith("pong")) {
                    "unexpected response ${conn.responseCode}"
                }
                times += (System.nanoTime() - t0) / 1_000_000
            }
            // drop(1) leaves four samples, and median takes index 2 of them sorted, the upper
            // middle value.
            log("https: ok, first ${times.first()} ms, then ${times.drop(1).median()} ms")
            mapOf("https" to "ok",
                "https_first_ms" to times.first().toString(),
                "https_rtt_ms" to times.drop(1).median().toString())
        } catch (e: Exception) {
            log("https: failed (${e.javaClass.simpleName}: ${e.message})")
            // A single failed request discards every timing collected so far.
            mapOf("https" to "fail:${e.javaClass.simpleName}")
        }
    }

    /** The source address the delivery interface would use, for a connected UDP socket (no packet is sent). */
    private fun localAddressTowards(dest: InetSocketAddress): InetAddress? =
        runCatching { env.newUdp().use { s -> s.connect(dest); s.localAddress } }.getOrNull()

    private fun send(s: DatagramSocket, dest: InetSocketAddress, fields: Map<String, Any?>) {
        // k and id are added after the caller's fields, so they override any keys with the same
        // names.
        val data = Msg.encode(fields + ("k" to cfg.token) + ("id" to cfg.clientId))
        s.send(DatagramPacket(data, data.size, dest))
    }

    private fun receive(s: DatagramSocket, timeoutMs: Long): Rx? {
        if (timeoutMs <= 0) return null
        // The timeout is clamped to Int because soTimeout is an int. Non-positive values returned
        // early above, since 0 would mean wait forever.
        s.soTimeout = timeoutMs.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        // DatagramSocket truncates datagrams longer than 1500 bytes to fit this buffer.
        val buf = ByteArray(1500)
        val p = DatagramPacket(buf, buf.size)
        return try {
            s.receive(p)
            // Only the received length is decoded. The sender address is kept so replies can go
            // straight back to it.
            Rx(Msg.decode(buf, p.length), p.socketAddress as InetSocketAddress)
        } catch (_: SocketTimeoutException) {
            null
        }
    }

    /** Next datagram satisfying [match] within [timeoutMs]; foreign packets are skipped. */
    private fun receiveMatching(s: DatagramSocket, timeoutMs: Long, match: (Rx) -> Boolean): Rx? {
        // One fixed deadline covers all iterations, so skipped packets do not extend the wait.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val rx = receive(s, deadline - System.currentTimeMillis()) ?: return null
            if (match(rx)) return rx
        }
    }

    /** Retry [fields] until a reply of one of [expect] with the same correlation ID arrives. */
    private fun request(
        s: DatagramSocket, dest: InetSocketAddress, fields: Map<String, Any?>,
        expect: Set<String>, timeoutMs: Long = 1500, tries: Int = 3
    ): Rx? {
        // A caller-supplied n is reused on every retry, so a late reply to an earlier try still
        // matches.
        val n = fields["n"]?.toString() ?: randomId()
        repeat(tries) {
            send(s, dest, fields + ("n" to n))
            // The non-local return leaves request with the first matching reply.
            receiveMatching(s, timeoutMs) { it.msg["t"] in expect && it.msg["n"] == n }?.let { return it }
        }
        return null
    }

    /**
     * This returns the upper median: size 4 gives index 2. The list must be non-empty, which the
     * callers ensure.
     */
    private fun List<Long>.median(): Long = sorted()[size / 2]

    private data class Rx(val msg: Map<String, String>, val from: InetSocketAddress)
}

/**
 * One SecureRandom is shared by all callers, including the hold threads.
 */
private val rng = SecureRandom()

fun randomId(): String {
    val b = ByteArray(4)
    rng.nextBytes(b)
    // Each byte formats as two hex digits even when negative, so the id is always eight
    // characters.
    return b.joinToString("") { "%02x".format(it) }
}
