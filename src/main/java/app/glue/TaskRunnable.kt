package app.glue

import android.util.Log
import app.core.CoreLifecycle
import app.core.CoreOwner
import app.core.CoreStopRequest
import app.core.StopFuture
import app.dispatch.DispatchRunnable
import app.halo.PortParser
import app.vpn.action.DelayedConnect
import com.belvetec.ang.service.V2RayVpnService

/**
 * Runs one of several fixed actions chosen by kind. first, second and third are cast per kind, so
 * a mismatched combination fails with ClassCastException only when run. Kind 1 stops the Xray core,
 * kind 5 hands a connect over from a running V2RayVpnService; the other kinds stand in
 * leftout/app/glue/TaskRunnable.kt.
 */
class TaskRunnable(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int
) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            1 -> {
                val owner = first as CoreOwner
                val request = second as CoreStopRequest
                val future = third as StopFuture
                // The stop is reported as successful only when no exception was raised
                var stopped = false
                // The finally block always reports the outcome, so completeStop runs exactly once
                // even when preparing, loading or stopping throws.
                try {
                    request.service?.let { PortParser.INSTANCE.prepare(it) }
                    CoreLifecycle.ensureLoaded()
                    if (CoreLifecycle.isCoreRunning()) {
                        // A running loop with no controller counts as a failure: the exception is
                        // caught below and stopped stays false.
                        val controller = CoreLifecycle.coreController
                            ?: throw IllegalStateException("Core environment has not been prepared")
                        controller.stopLoop()
                    }
                    stopped = true
                } catch (e: Exception) {
                    Log.e("example.vpn.client", "Failed to stop V2Ray loop", e)
                } finally {
                    CoreLifecycle.completeStop(request, future, owner, stopped)
                }
            }
            5 -> {
                val service = first as V2RayVpnService
                val directConnect = second as DelayedConnect
                val deferredConnect = third as DelayedConnect
                val coreActive = CoreLifecycle.isCoreRunning()
                var parked = false
                // requestTransition is only attempted while the core is active, so an inactive
                // core goes straight to the direct connect.
                if (coreActive) {
                    val accepted = try {
                        service.requestTransition("park:to_ik2", false, true)
                    } catch (e: Exception) {
                        // A failed request is treated as not accepted
                        false
                    }
                    if (accepted) {
                        parked = true
                    }
                }
                // Exactly one of the two connect actions is posted. The deferred one is used only
                // when the transition was accepted.
                if (coreActive && parked) {
                    // The flag is set before posting, so the deferred task already sees it when
                    // the handler runs it.
                    service.transitionRequested = true
                    service.handler.post(DispatchRunnable(14, service, deferredConnect))
                } else {
                    service.handler.post(directConnect)
                }
            }
        }
    }
}
