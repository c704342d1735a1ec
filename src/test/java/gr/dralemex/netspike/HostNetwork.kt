/*
 * Robolectric shadow that resolves Network.getAllByName through the JVM's ordinary DNS, so sockets
 * bound to a shadowed Network can still look up hosts.
 */
package gr.dralemex.netspike

import android.net.Network
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import java.net.InetAddress

/** The host's part that Robolectric lacks: Network's own DNS (Android-only InetAddress.getAllByNameOnNet). */
@Implements(Network::class)
class HostNetwork : ShadowNetwork() {
    @Implementation
    protected fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
