/*
 * Runs delayed work by kind for the VPN service notification, a connection start, purchase
 * queries, purchase restore and server-list updates. Each task carries a generation and a
 * connection or time value captured when it was scheduled, and most branches compare them with
 * live state, so a task overtaken by newer work does nothing. The second constructor only reorders
 * generation and connectionId; the third fixes kind 4 with the server list as payload. An unknown
 * kind does nothing.
 */
package app.vpn

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import app.auth.AuthManager
import app.billing.PurchaseQueryCallback
import app.billing.PurchasesQueryListener
import app.billing.ResponseMapper
import app.callbacks.VpnAnalytics
import app.ui.handlers.DeferredAction
import app.ui.handlers.RetryToken
import com.fenrivel.haloswan.pay.PayManager
import com.fenrivel.haloswan.pay.access.VpnAccessGrantManager
import com.fenrivel.haloswan.ui.model.HaloServer
import com.belvetec.ang.service.V2RayVpnService

class VpnTaskRunnable(
    val target: Any?,
    val generation: Int,
    val connectionId: Long,
    val payload: Any?,
    val kind: Int
) : Runnable {

    constructor(
        target: Any?,
        connectionId: Long,
        payload: Any?,
        generation: Int,
        kind: Int
    ) : this(target, generation, connectionId, payload, kind)

    constructor(
        accessManager: VpnAccessGrantManager,
        servers: ArrayList<*>,
        generation: Int,
        connectionId: Long
    ) : this(accessManager, generation, connectionId, servers, 4)

    override fun run() {
        when (kind) {
            0 -> {
                val service = target as V2RayVpnService
                val notification = payload as Notification
                // Only refresh the notification if it still belongs to the live service and connection.
                if (!service.destroyed && service.foregroundStarted && V2RayVpnService.instanceRef?.get() === service &&
                    service.notificationGeneration == generation &&
                    service.currentConnectionId == connectionId
                ) {
                    val nm = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // NotificationManager.notify replaces any notification already shown with the
                    // same id.
                    nm.notify(1998, notification)
                }
            }
            1 -> {
                // A null probe server stays null through ?.copy(); generation is passed as the
                // third argument, after connectionId.
                val probeServer = payload as HaloServer?
                (target as V2RayVpnService).startConnection(connectionId, probeServer?.copy(), generation)
            }
            2 -> {
                val payManager = target as PayManager
                val callback = payload as PurchasesQueryListener
                val nextAttempt = generation + 1
                // The retry only runs while connectionId still equals activeQueryTime, so a newer
                // query turns this one into a no-op. nextAttempt counts the attempts.
                if (connectionId == payManager.activeQueryTime) {
                    // The new callback carries the same connectionId and nextAttempt forward for
                    // the next round.
                    payManager.ensureConnected(
                        PurchaseQueryCallback(payManager, connectionId, nextAttempt, callback),
                        false
                    )
                }
            }
            3 -> {
                val payManager = target as PayManager
                val request = payload as RetryToken
                // Times out a restore only if this is still the current attempt, a restore is
                // running and the auth generation is unchanged since scheduling; e.g.
                // restoreAttempt 3 with generation 2 means a newer restore started, so nothing
                // happens.
                if (generation == payManager.restoreAttempt && payManager.restoring &&
                    connectionId == AuthManager.getInstance().currentGeneration()
                ) {
                    // Bumping restoreAttempt first makes any late result for this restore fail
                    // the attempt check.
                    payManager.restoreAttempt++
                    payManager.restoring = false
                    // The mapped error code and message go to notifyResult, and the mapped result
                    // itself goes to the deferred action below.
                    val result = ResponseMapper.buildResult(-3, "restore purchases timed out")
                    val mappedResult = ResponseMapper.mapResult(payManager.application, result, 101)
                    mappedResult.describe()
                    val code = mappedResult.errorCode
                    val message = mappedResult.message
                    mappedResult.describe()
                    payManager.notifyResult(code, message)
                    VpnAnalytics.logRestorePurchaseFailure("restore purchases timed out")
                    val handler = request.owner.mainHandler
                    val sessionId = request.requestId
                    val requestId = request.attempt
                    // DeferredAction gets the request's requestId and attempt in that order, plus
                    // the mapped result and kind 2, and runs on the request owner's main handler.
                    handler.post(DeferredAction(request, sessionId, requestId, mappedResult, 2))
                }
            }
            // generation and connectionId are forwarded unchanged; this branch makes no staleness
            // check of its own.
            4 -> (target as VpnAccessGrantManager).onServerListUpdated(payload as ArrayList<*>, generation, connectionId)
        }
    }
}
