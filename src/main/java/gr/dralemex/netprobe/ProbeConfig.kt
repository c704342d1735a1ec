package gr.dralemex.netprobe

/**
 * clientId's default runs once per construction, so copy() keeps the same id while each new config
 * gets a fresh one.
 */
data class ProbeConfig(
    val host: String,
    val token: String,
    val label: String,
    val p1: Int = 3478,
    val p2: Int = 3479,
    val httpsUrl: String? = null,
    val pairCode: String? = null,
    val holdsSec: List<Int> = listOf(20, 45, 90, 180, 300),
    val networkLabel: String = "default",
    val round: Int = 0,
    /** Which IP families to probe, as a subset of {4, 6}. */
    val families: Set<Int> = setOf(4, 6),
    /** How long pairing waits for the peer, in milliseconds. */
    val pairWaitMs: Long = 90_000,
    val deviceInfo: Map<String, String> = emptyMap(),
    /** Random per-config id unless one is given. */
    val clientId: String = randomId(),
)
