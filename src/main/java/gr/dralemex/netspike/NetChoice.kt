/*
 * Defines the three network choices for a run, each with a display label, a short detail and the
 * Android transport types tried in list order.
 */
package gr.dralemex.netspike

import android.net.NetworkCapabilities

/** Which networks a run tests, in order; saved by its name under "net". */
enum class NetChoice(val label: String, val detail: String, val transports: List<Int>) {
    WIFI("Wi-Fi", "Wi-Fi only", listOf(NetworkCapabilities.TRANSPORT_WIFI)),
    CELL("Mobile data", "mobile data only", listOf(NetworkCapabilities.TRANSPORT_CELLULAR)),
    BOTH("Both", "Wi-Fi, then mobile data", listOf(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR)),
}
