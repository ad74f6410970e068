/*
 * Bundles a stop task's result with an optional future, owner and service; launch defaults to
 * false.
 */
package app.core

import android.app.Service
import com.belvetec.ang.handler.VpnCoreStopTask

data class CoreStopRequest(
    val result: VpnCoreStopTask.Result,
    val task: StopFuture? = null,
    val owner: CoreOwner? = null,
    val service: Service? = null,
    val launch: Boolean = false
)
