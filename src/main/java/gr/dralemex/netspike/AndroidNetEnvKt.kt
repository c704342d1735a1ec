package gr.dralemex.netspike

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** "wifi" | "cell". */
fun transportLabel(transport: Int): String =
    if (transport == NetworkCapabilities.TRANSPORT_WIFI) "wifi" else "cell"

/**
 * Requests an internet-capable network of the given transport, hands it (plus
 * its ConnectivityManager) to [block] on the calling thread, and always releases
 * the request afterwards. Returns null if no such network became available
 * within 20 seconds.
 */
fun <T> withNetwork(
    context: Context,
    transport: Int,
    block: (ConnectivityManager, Network) -> T,
): T? {
    val cm = context.getSystemService(ConnectivityManager::class.java)
    val request = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addTransportType(transport)
        .build()
    val latch = CountDownLatch(1)
    // Set on the callback thread and read after await; the latch makes that write visible here.
    var network: Network? = null
    val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(n: Network) {
            network = n
            latch.countDown()
        }
    }
    cm.requestNetwork(request, callback)
    return try {
        // On timeout this returns null, and the finally block still releases the request.
        if (!latch.await(20L, TimeUnit.SECONDS)) return null
        network?.let { block(cm, it) }
    } finally {
        // Unregistering an unknown callback throws, and that must not replace block's result or
        // exception.
        runCatching { cm.unregisterNetworkCallback(callback) }
    }
}
