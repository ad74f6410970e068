/*
 * Supplies a value tied to the service, chosen by type: 0 returns its core handle, 1 runs cleanup
 * and returns Unit, 2 returns the ConnectivityManager, and any other type returns a new
 * UnderlyingNetworkCallback for the service.
 */
package app.vpn

import android.content.Context
import android.net.ConnectivityManager
import com.belvetec.ang.service.V2RayVpnService

class ServiceSupplier(
    val disabled: V2RayVpnService,
    val type: Int
) : () -> Any? {
    override fun invoke(): Any? {
        when (type) {
            0 -> return disabled.coreHandle
            1 -> {
                disabled.cleanup()
                return Unit
            }
            2 -> return disabled.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            else -> return UnderlyingNetworkCallback(disabled)
        }
    }
}
