package gr.dralemex.netprobe

import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Socket
import java.net.URL

/**
 * Abstraktion über die Netzwerk-Umgebung. Die Testlogik (Prober) nutzt diese
 * Schnittstelle.
 */
interface NetEnv {
    /**
     * Prober depends only on this interface; JvmNetEnv supplies it through java.net.
     */
    fun resolve(host: String): List<InetAddress>
    fun newUdp(): DatagramSocket
    fun newTcp(): Socket
    fun localAddresses(): List<InetAddress>
    fun openHttp(url: URL): HttpURLConnection
}
