/*
 * Answers the Xray core's callbacks: protect hands a socket descriptor to the running VPN service
 * held by CoreLifecycle, while the status, startup and shutdown callbacks all report 0.
 */
package app.codec2

import android.util.Log
import app.core.CoreLifecycle
import com.belvetec.ang.service.V2RayVpnService
import libv2ray.CoreCallbackHandler

/**
 * Shared implementation of several callbacks; selector 2 is the Xray core's callback handler (the
 * other roles stand in leftout/app/codec2/TypedSupplier.kt).
 */
class TypedSupplier(val selector: Int) : CoreCallbackHandler {

    override fun onEmitStatus(l: Long, s: String?): Long { return 0L }

    /**
     * Returns false and leaves the descriptor unprotected when no service is registered or its
     * weak reference has been cleared; each call logs the descriptor and its outcome.
     */
    override fun protect(l: Int): Boolean {
        Log.d("V2Ray", "protect fd=$l")
        val scopeId = CoreLifecycle.nextConnectionId
        val service = CoreLifecycle.serviceRef?.get()?.let { it }
        if (service == null) {
            Log.d("V2Ray", "protect fd=$l result=false (serviceControl null)"); return false
        }
        val result = (service as V2RayVpnService).protect(l)
        Log.d("V2Ray", "protect fd=$l result=$result")
        return result
    }

    override fun shutdown(): Long {
        val scopeId = CoreLifecycle.nextConnectionId
        if (!CoreLifecycle.stopInProgress && System.currentTimeMillis() > CoreLifecycle.stopDeadlineMillis) {
            return 0L
        }
        return 0L
    }

    override fun startup(): Long { return 0L }
}
