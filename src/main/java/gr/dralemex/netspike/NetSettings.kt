package gr.dralemex.netspike

/** The panel's inputs, with their defaults. */
data class NetSettings(
    val server: String = "relay.example",
    val token: String = "",
    val p1: String = "3478",
    val p2: String = "3479",
    val httpsUrl: String = "https://relay.example/ping",
    val label: String = "",
    val pairCode: String = "",
    val net: NetChoice = NetChoice.BOTH,
    val longHolds: Boolean = true,
)
