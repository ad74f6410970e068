package app.dispatch

import app.vpn.PendingStart
import app.vpn.ReleaseTask
import app.vpn.action.DelayedConnect
import com.belvetec.ang.service.V2RayVpnService

/**
 * Runs one of several small deferred tasks; [tag] selects the task and
 * [receiver] and [argument] are the values it works on.
 */
class DispatchRunnable(
    @JvmField val tag: Int,
    @JvmField val receiver: Any?,
    @JvmField val argument: Any?,
) : Runnable {

    /**
     * The String is ignored. pending becomes the receiver and service becomes the argument.
     */
    constructor(unused: String, pending: PendingStart, service: V2RayVpnService) : this(13, pending, service)

    @Suppress("LongMethod", "UNCHECKED_CAST")
    override fun run() {
        // Each branch casts receiver and argument to the types its tag expects. A mismatched pair
        // therefore fails with ClassCastException when run, not when constructed.
        when (tag) {
            13 -> {
                val pending = receiver as PendingStart
                val service = argument as V2RayVpnService
                service.startConnection(pending.connectionId, pending.server, pending.startId)
            }
            14 -> {
                val service = receiver as V2RayVpnService
                val delayed = argument as DelayedConnect
                service.c()
                // Schedule a fresh task 90 s from now before running the queued start.
                val releaseTask = ReleaseTask(service, 1)
                service.r = releaseTask
                service.handler.postDelayed(releaseTask, 90000L)
                delayed.run()
            }
        }
    }
}
