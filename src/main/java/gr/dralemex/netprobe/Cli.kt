package gr.dralemex.netprobe

import kotlin.system.exitProcess

/**
 * CLI für den Test-Bot.
 */
fun main(args: Array<String>) {
    // Arguments are read as "--key value" pairs; when a key repeats, the last value wins. A key
    // without a value prints usage.
    val opts = args.toList().chunked(2).associate { it[0].removePrefix("--") to (it.getOrNull(1) ?: usage()) }
    // usage() exits before a config exists if --server or --token is missing. --pairwait is given
    // in seconds, so the default 90 becomes 90000 ms.
    val cfg = ProbeConfig(
        host = opts["server"] ?: usage(),
        token = opts["token"] ?: usage(),
        label = opts["label"] ?: "cli",
        p1 = (opts["p1"] ?: "3478").toInt(),
        p2 = (opts["p2"] ?: "3479").toInt(),
        httpsUrl = opts["https"],
        pairCode = opts["pair"],
        holdsSec = opts["holds"]?.split(',')?.filter { it.isNotBlank() }?.map { it.trim().toInt() } ?: listOf(20, 45, 90, 180, 300),
        networkLabel = opts["net"] ?: "cli",
        round = opts["round"]?.toInt() ?: 0,
        families = opts["fam"]?.split(',')?.map { it.trim().toInt() }?.toSet() ?: setOf(4, 6),
        pairWaitMs = (opts["pairwait"]?.toLong() ?: 90) * 1000,
        deviceInfo = mapOf("model" to "cli-${System.getProperty("os.name")}"),
    )

    // Progress lines print as they arrive; results follow after a blank line.
    val results = Prober(cfg, JvmNetEnv) { println(it) }.run()
    println()
    results.forEach { r -> println(r.entries.joinToString("  ") { "${it.key}=${it.value}" }) }
}

private fun usage(): Nothing {
    System.err.println(
        "usage: --server HOST --token TOKEN [--label L] [--pair CODE] [--p1 3478] [--p2 3479] " +
            "[--https URL] [--holds 20,45,90,180,300] [--net cli] [--round 0] [--fam 4,6] [--pairwait 90]"
    )
    // Exit code 2 means a required argument or a value was missing.
    exitProcess(2)
}
