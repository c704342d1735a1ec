package gr.dralemex.netspike

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import gr.dralemex.netprobe.NetEnv
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Android's [NetEnv]: every socket/HTTP call is bound to one specific
 * [network] (bindSocket on a UDP socket, the socketFactory on a TCP socket,
 * openConnection on HttpURLConnection) instead of the global active-network
 * default.
 */
class AndroidNetEnv(
    private val cm: ConnectivityManager,
    private val network: Network,
) : NetEnv {

    /**
     * Uses this network's DNS, so answers may differ from the default network's.
     */
    override fun resolve(host: String) = network.getAllByName(host).toList()

    /**
     * Bound right after creation, before any send, so all its traffic leaves via network.
     */
    override fun newUdp() = DatagramSocket().also { network.bindSocket(it) }

    override fun newTcp(): Socket = network.socketFactory.createSocket()

    /**
     * Empty when the network has no link properties, e.g. once it has gone away.
     */
    override fun localAddresses(): List<InetAddress> =
        cm.getLinkProperties(network)?.linkAddresses?.map { it.address } ?: emptyList()

    override fun openHttp(url: URL): HttpURLConnection =
        network.openConnection(url) as HttpURLConnection
}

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
