/*
 * Backs NetEnv with plain java.net calls: DNS lookup, fresh UDP and unconnected TCP sockets, HTTP
 * connections and the machine's own addresses.
 */
package gr.dralemex.netprobe

import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.URL
import java.util.Collections

/** Implementierung mit java.net — für den CLI-Test-Bot. */
object JvmNetEnv : NetEnv {
    override fun resolve(host: String): List<InetAddress> = InetAddress.getAllByName(host).toList()
    override fun newUdp(): DatagramSocket = DatagramSocket()
    override fun newTcp(): Socket = Socket()
    /**
     * Takes the addresses of every interface that is up, loopback included, mixing IPv4 and IPv6
     * entries.
     */
    override fun localAddresses(): List<InetAddress> =
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp }
            .flatMap { Collections.list(it.inetAddresses) }
    /**
     * A URL that is not HTTP fails this cast.
     */
    override fun openHttp(url: URL): HttpURLConnection = url.openConnection() as HttpURLConnection
}
