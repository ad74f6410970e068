/*
 * Keeps the VPN's underlying network in step with the system: each available or changed network
 * becomes the sole underlying network, and when a network is lost the list is reset to null.
 */
package app.vpn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.belvetec.ang.service.V2RayVpnService

class UnderlyingNetworkCallback(
    val disabled: V2RayVpnService
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        disabled.setUnderlyingNetworks(arrayOf(network))
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        disabled.setUnderlyingNetworks(arrayOf(network))
    }

    override fun onLost(network: Network) {
        disabled.setUnderlyingNetworks(null)
    }
}
