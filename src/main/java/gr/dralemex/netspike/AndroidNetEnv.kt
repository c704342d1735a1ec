package gr.dralemex.netspike

import android.net.ConnectivityManager
import android.net.Network
import gr.dralemex.netprobe.NetEnv
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Socket
import java.net.URL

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
