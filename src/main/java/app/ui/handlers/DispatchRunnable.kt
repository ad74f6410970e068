/*
 * Runs one task chosen by an integer opcode, first casting its two untyped arguments to the types
 * that branch expects. The tasks are starting a VPN connection from the main screen, an
 * entitlement auto-restore check, a latency probe for a server list, a one-shot remote config
 * request per network, unregistering a network callback, starting a bootstrap remote request, a
 * password-reset request, and reporting a failure to a request call. State lives in the passed
 * objects and in app-wide singletons. A wrong argument type for an opcode fails with
 * ClassCastException at run time.
 */
package app.ui.handlers

import android.content.Context
import android.os.Bundle
import com.fenrivel.haloswan.SwanApplication
import com.fenrivel.haloswan.ui.MainActivity
import com.fenrivel.haloswan.ui.ServerGroupActivity
import com.fenrivel.haloswan.ui.auth.JalsaNoViewModel
import com.fenrivel.haloswan.ui.auth.ResetRequestCallback
import com.fenrivel.haloswan.ui.model.HaloServer
import com.fenrivel.haloswan.vpn.VpnFlowState
import com.belvetec.ang.service.V2RayVpnService
import org.strongswan.android.logic.VpnStateService
import app.authflow.AuthManager
import app.callbacks.BestLocationPing
import app.callbacks.ProxyProbe
import app.callbacks.VpnAnalytics
import app.adapters.DispatchHolder
import app.snapshot.AccountSnapshot
import app.http.request.RequestCall
import app.responses.ResponseCallback
import app.util.AppUtils
import app.remote2.NetworkHostResolver
import app.remote2.RemoteConfigManager
import app.remote2.RemoteRequest
import app.remote2.RemoteServerListener
import app.teltetor.VpnManager
import app.glue.TaskRunnable
import app.vpn.action.DelayedConnect
import app.vpn.crypto.HttpRequestBuilder
import installation.CheckoutStateHolder
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.concurrent.atomic.AtomicReference

/**
 * Any opcode not matched below falls to the else branch, which expects a RequestCall and a
 * RuntimeException.
 */
class DispatchRunnable(val opcode: Int, val firstArg: Any?, val secondArg: Any?) : Runnable {
    
    override fun run() {
        when (opcode) {
            0 -> {
                val mainActivity = firstArg as MainActivity
                val selectServer = secondArg as HaloServer?
                VpnAnalytics.logEventRaw(Bundle(), "vpn_get_ready")
                // Without a bound state service nothing is connected, but both analytics events
                // still fire.
                val stateService = mainActivity.vpnServiceConnection.getService()
                val controller: DispatchHolder? = if (stateService == null) {
                    null
                } else {
                    // The controller is built once and cached on the activity, so later runs reuse
                    // the same DispatchHolder and permission handler.
                    if (mainActivity.serviceController == null) {
                        val callback = VpnPermissionResultHandler(mainActivity)
                        mainActivity.serviceController = DispatchHolder(13, stateService, callback)
                    }
                    mainActivity.serviceController
                }
                // The labelled block lets the V2Ray paths jump past the generic onServerSelected
                // call straight to the final analytics event.
                run connect@{
                    if (controller != null) {
                        val hostActivity = mainActivity.hostActivity
                        if (selectServer != null) {
                            if (VpnStateService.o(selectServer)) {
                                V2RayVpnService.lock
                                if (V2RayVpnService.keepAliveSwitch()) {
                                    val reference = V2RayVpnService.instanceRef
                                    val runningService = reference?.get() as V2RayVpnService?
                                    // Start through V2Ray unless a live, connected V2Ray service is already there
                                    if (runningService == null || runningService.destroyed || !runningService.q) {
                                        // Both DelayedConnect steps get the same session id, read
                                        // before the flow state becomes CONNECTING. They differ
                                        // only in their last argument, 0 for the fallback and 1
                                        // for the start step.
                                        val stateId = (controller.first as VpnStateService).sessionId
                                        (controller.first as VpnStateService).setFlowState(VpnFlowState.CONNECTING)
                                        val fallbackStep = DelayedConnect(controller, stateId, hostActivity, selectServer, 0)
                                        val startStep = DelayedConnect(controller, stateId, hostActivity, selectServer, 1)
                                        // The instance is read again here. If a live service
                                        // exists, both steps go to its executor inside a
                                        // TaskRunnable; otherwise the start step runs on this
                                        // thread.
                                        val currentReference = V2RayVpnService.instanceRef
                                        val service = currentReference?.get() as V2RayVpnService?
                                        if (service != null && !service.destroyed) {
                                            service.b.execute(TaskRunnable(service, startStep, fallbackStep, 5))
                                            return@connect
                                        }
                                        startStep.run()
                                        return@connect
                                    }
                                }
                            }
                            // stopBackend(false) is only called when r() rejects the server, and always
                            // before connect.
                            if (!VpnStateService.r(selectServer)) {
                                (controller.first as VpnStateService).stopBackend(false)
                            }
                            controller.onServerSelected(hostActivity, selectServer)
                        }
                    }
                }
                VpnAnalytics.logEventRaw(Bundle(), "vpn_connect")
            }
            1 -> {
                val viewModel = firstArg as SubscriptionViewModel2
                val entitlement = secondArg as AccountSnapshot?
                if (!viewModel.closed) {
                    val interceptor = viewModel.entitlementCache
                    val pendingQuery = viewModel.userSession.currentGeneration()
                    // The cache must still hold this exact snapshot (identity, not equality), and
                    // its accountId must match the session's current generation. A stale callback
                    // therefore changes nothing.
                    if (interceptor.delegate === entitlement) {
                        if (entitlement!!.accountId == pendingQuery) {
                            // Clearing the delegate first means a second run with the same
                            // snapshot fails the identity check.
                            interceptor.delegate = null
                            viewModel.pendingAutoRestore = true
                            // The state is only published when tryAutoRestore returns true.
                            // pendingAutoRestore stays set either way.
                            if (viewModel.tryAutoRestore()) {
                                viewModel.notifyState()
                            }
                        }
                    }
                }
            }
            2 -> {
                val activity = firstArg as ServerGroupActivity
                val senderSet = secondArg as HttpRequestBuilder
                val indexedServerSet = activity.serverDiffer
                // A finishing or destroyed activity, or request mode 6, skips the probe and
                // releases the set back to serverDiffer at once.
                if (!activity.isFinishing() && !activity.isDestroyed()
                    && VpnManager.getInstance().requestMode != 6
                ) {
                    try {
                        // The probe gets a read-only view of the servers list. The cast requires
                        // that list to be an ArrayList.
                        val ds = Collections.unmodifiableList(senderSet.servers as ArrayList<*>)
                        val callback = CheckoutStateHolder(27, activity, senderSet, false)
                        val bestReq = BestLocationPing(ds, callback)
                        ProxyProbe.schedulePool.execute(bestReq)
                    } catch (ex: RuntimeException) {
                        // If wrapping or scheduling throws, the set is released just as on the
                        // skip path.
                        indexedServerSet.release(senderSet)
                        android.util.Log.w("DispatchRunnable", "list ping scheduling failed: ${ex.javaClass.simpleName}", ex)
                    }
                } else {
                    indexedServerSet.release(senderSet)
                }
            }
            3 -> {
                val context = firstArg as Context
                val startNetId = secondArg as String?
                val currentNetId = NetworkHostResolver.getActiveNetworkId(context)
                // Proceeds only when the network is ready, no VPN is active and the active network
                // id still equals the one passed in.
                if (NetworkHostResolver.isNetworkReady() && !NetworkHostResolver.isVpnActive(context) && startNetId!! == currentNetId) {
                    val resolver = NetworkHostResolver.instance
                    val cachedNow = resolver.getCachedResult(currentNetId, true, false)
                    // A cached result for this network means no request is needed.
                    if (cachedNow == null) {
                        // Only the first caller for this network triggers the request
                        synchronized(resolver) {
                            // Testing and setting resultValid under the resolver's lock makes it a
                            // one-shot latch. Of two concurrent runs, only one sees false and goes
                            // on to request.
                            if (currentNetId == null || resolver.resultValid) {
                                return
                            }
                            resolver.resultValid = true
                        }
                        // The request is made outside the lock.
                        RemoteConfigManager.requestWhenOnline(null)
                    }
                }
            }
            4 -> {
                val storedCallback = firstArg as AtomicReference<android.net.ConnectivityManager.NetworkCallback?>
                val connectivityManager = secondArg as android.net.ConnectivityManager
                // getAndSet(null) hands the callback to at most one run, so repeated runs never
                // unregister it twice. Exceptions from unregistering are ignored.
                val cb = storedCallback.getAndSet(null)
                if (cb != null) {
                    try {
                        connectivityManager.unregisterNetworkCallback(cb)
                    } catch (_: RuntimeException) {
                    }
                }
            }
            5 -> {
                val remoteReq = firstArg as RemoteRequest
                val listener = secondArg as RemoteServerListener
                // A finished request is left alone, and compareAndSet lets only the first run
                // through, so each request starts at most once.
                if (remoteReq.finished.get()) {
                    return
                }
                if (!remoteReq.started.compareAndSet(false, true)) {
                    return
                }
                VpnAnalytics.setRemotePhase("remote_request_begin")
                remoteReq.listener = listener

                SwanApplication.getInstance()
                // A RuntimeException or LinkageError from the region check counts as false, which
                // selects the second host order.
                val useDomestic = try {
                    AppUtils.isRegionAllowed(
                        VpnManager.getInstance().currentCountry(),
                        RemoteConfigManager.getIpCountry()
                    )
                } catch (_: RuntimeException) {
                    false
                } catch (_: LinkageError) {
                    false
                }

                // Both orders hold the same three hosts. Only the first two swap places, and the
                // copy gives a list independent of the fixed-size Arrays.asList.
                remoteReq.hosts = ArrayList(if (useDomestic) {
                    Arrays.asList("http://203.0.113.10", "http://bootstrap.example", "http://203.0.113.11")
                } else {
                    Arrays.asList("http://bootstrap.example", "http://203.0.113.10", "http://203.0.113.11")
                })
                val nowMs = android.os.SystemClock.elapsedRealtime()
                // Example: with timeoutMs 0 and nowMs 1000, the deadline is 41000 and remaining is
                // 40000 ms.
                remoteReq.deadlineMs = if (remoteReq.timeoutMs > 0) remoteReq.timeoutMs else nowMs + 40000L
                remoteReq.nextHostIndex = 0
                val remaining = remoteReq.deadlineMs - nowMs
                // A deadline already reached or an empty host list finishes the request at once,
                // and the phase records which case occurred.
                if (remaining <= 0 || remoteReq.hosts.isEmpty()) {
                    VpnAnalytics.setRemotePhase(
                        if (remoteReq.hosts.isEmpty()) "remote_request_no_bootstrap" else "remote_request_deadline_before_start"
                    )
                    remoteReq.finish()
                    return
                }
                // attemptTask is posted to fire when the remaining time runs out, and the first
                // attempt is scheduled with no delay.
                remoteReq.workerHandler.postDelayed(remoteReq.attemptTask, remaining)
                remoteReq.scheduleRetry(0)
            }
            // Opcodes 6 to 26 and 28 (library lambdas no app code constructs) stand in
            // leftout/app/ui/handlers/DispatchRunnable.kt.
            27 -> {
                val vm = firstArg as JalsaNoViewModel
                val text = secondArg as String
                // startLoading returns the id that ResetRequestCallback is built with, which ties
                // the reply to this request.
                val requestId = vm.startLoading(text, false)
                val am = vm.bootstrap
                val resetRequestCallback = ResetRequestCallback(vm, requestId)
                val tx = am.currentTransaction(resetRequestCallback)
                // With no current transaction, no reset request is posted.
                if (tx != null) {
                    val tokenGenerator = am.config
                    val bundle = tx.transactionId
                    val currentTx = tx.challengeToken
                    val runtimeJson = "/password-reset/request"
                    val json = AuthManager.buildJson("email", text)
                    val providerHolder = ResponseCallback(am, tx, resetRequestCallback, text)
                    // The email is posted as JSON to the reset path along with the transaction id
                    // and challenge token, and ResponseCallback receives the outcome.
                    tokenGenerator.post(bundle, currentTx, runtimeJson, json, providerHolder)
                }
            }
            else -> {
                val jobRef = firstArg as RequestCall
                val thrown = secondArg as RuntimeException
                // The RuntimeException reaches onFailure wrapped in an IOException, with the
                // original kept as its cause.
                jobRef.onFailure(jobRef.call, java.io.IOException(thrown))
            }
        }
    }
}
