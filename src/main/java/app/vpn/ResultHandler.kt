/*
 * Reacts to the outcome of a core stop task by clearing the pending stop, stopping controller
 * loops, reporting a start failure or stopping the service for the pending start. The three
 * constructor values arrive untyped and are cast to the service and two Ref holders, whose
 * elements are read only when invoked, so the latest PendingStart and StopRequest are seen. Shared
 * flags are read and written only inside synchronized(V2RayVpnService.lock), while
 * stopControllerLoops and the service calls run after the lock is released.
 */
package app.vpn

import com.belvetec.ang.handler.VpnCoreStopTask
import com.belvetec.ang.service.TProxyService
import com.belvetec.ang.service.V2RayVpnService
import kotlin.jvm.internal.Ref

/**
 * Single-argument function that dispatches on kind. Kind 0 handles a core stop result. (Kinds 1 to
 * 8, SDK lambdas, stand in leftout/app/vpn/ResultHandler.kt.)
 */
class ResultHandler(
    val payload: Any?,
    val args: Any?,
    val suffix: Any?,
    val kind: Int
) : (Any?) -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? {
        when (this.kind) {
            0 -> {
                val service = this.payload as V2RayVpnService
                val pendingRef = this.args as Ref.ObjectRef<*>
                val stopRef = this.suffix as Ref.ObjectRef<*>
                val result = p1 as VpnCoreStopTask.Result
                val pending = pendingRef.element as PendingStart?
                val stopRequest = stopRef.element as StopRequest?
                if (result != VpnCoreStopTask.Result.STOPPING) {
                    // For STALE, loops stop only when clearIfCurrent reports this handler's
                    // stopRequest as the current pending stop; otherwise a newer stop request is
                    // left to do the cleanup.
                    if (result == VpnCoreStopTask.Result.STALE) {
                        val cleared: Boolean
                        synchronized(V2RayVpnService.lock) {
                            cleared = V2RayVpnService.pendingStop.clearIfCurrent(stopRequest)
                        }
                        if (cleared) {
                            V2RayVpnService.stopControllerLoops()
                        }
                    } else if (result == VpnCoreStopTask.Result.FAILED) {
                        // pending is dereferenced with !!, so a FAILED result with no pending
                        // start throws NullPointerException after coreStopFailed is set.
                        synchronized(V2RayVpnService.lock) {
                            V2RayVpnService.coreStopFailed = true
                        }
                        service.reportStartFailure(pending!!.connectionId, pending.server, "core_stop_failed")
                        V2RayVpnService.stopControllerLoops()
                    } else {
                        val unhealthy: Boolean
                        synchronized(V2RayVpnService.lock) {
                            unhealthy = V2RayVpnService.nativeTeardownUnhealthy || TProxyService.isNativeReusePoisoned()
                        }
                        // An unhealthy teardown stops the service for the pending start without
                        // clearing pendingStop.
                        if (unhealthy) {
                            V2RayVpnService.stopControllerLoops()
                            service.stopForStartId(pending!!.startId, "native-teardown-unhealthy")
                        } else {
                            // Null when another stop request already took over.
                            var shouldStopLoops: Boolean? = null
                            synchronized(V2RayVpnService.lock) {
                                if (V2RayVpnService.pendingStop.clearIfCurrent(stopRequest)) {
                                    // Loops stop only when no connection is pending:
                                    // pendingConnectionId -1 gives true, while 0 or more keeps
                                    // them running for that start.
                                    shouldStopLoops = V2RayVpnService.pendingConnectionId < 0L
                                }
                            }
                            val stopLoops = shouldStopLoops
                            if (stopLoops != null) {
                                if (stopLoops) {
                                    V2RayVpnService.stopControllerLoops()
                                }
                                service.stopForStartId(pending!!.startId, "stopV2Ray")
                            }
                        }
                    }
                }
                return Unit
            }

            else -> throw UnsupportedOperationException("kind $kind")
        }
    }
}
