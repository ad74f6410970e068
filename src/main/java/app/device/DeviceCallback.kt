/*
 * Resolves one device request that a whole batch of queued server list fetches waits on. A
 * one-shot AtomicBoolean lets only the first of notifyFailed or notifyResult act; that call drains
 * the BatchQueue and filters the drained list. On failure, codes 401, 402 and 403 post events and
 * end each callback, and any other failure records timing and fails the batch. On a valid result,
 * the server time and country are applied to every request, the country is persisted, VIP servers
 * are reloaded, and each fetch still allowed is run again through fetchServerList.
 */
package app.device

import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import app.billing.BatchQueue
import api.ApiResponse
import app.callback.TaskCallback
import app.callbacks.AppHandlers
import app.callbacks.VpnAnalytics
import app.config.ServerRequestTask
import app.events.AppEvent
import app.teltetor.CountryRules
import app.teltetor.FetchParams
import app.teltetor.VpnManager
import clock.ServerClock
import org.greenrobot.eventbus.EventBus
import com.tencent.mmkv.MMKV
import com.fenrivel.haloswan.SwanApplication
import com.fenrivel.haloswan.pay.access.VpnAccessGrantManager
import com.fenrivel.haloswan.ui.model.HaloDeviceResult
import java.lang.ref.Reference
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import pay.model.KeyValue
import pay.model.SessionKicked

/**
 * The answer to one /api/device/ request for a batch of server list fetches. (The OkHttp
 * connection pool role stands in leftout/app/device/DeviceCallback.kt.)
 */
class DeviceCallback : TaskCallback {
    /**
     * Each field is typed Any and cast back to its constructor type where it is used; queue is the
     * ServerRequestTask whose target holds the waiting fetches.
     */
    val queue: Any
    val called: Any
    val keepAliveNanos: Long
    /**
     * A mode of 2 skips the api_device analytics events in both outcomes.
     */
    val mode: Int
    val holder: Any

    constructor(
        queue: ServerRequestTask,
        called: AtomicBoolean,
        keepAliveNanos: Long,
        mode: Int,
        holder: VpnManager,
    ) {
        this.queue = queue
        this.called = called
        this.keepAliveNanos = keepAliveNanos
        this.mode = mode
        this.holder = holder
    }

    override fun notifyFailed(
        response: ApiResponse?,
        e: Throwable?,
    ) {
        val task = queue as ServerRequestTask
        // Once the flag is true, any later call to either notify method does nothing, so a batch
        // is never resolved twice.
        if ((called as AtomicBoolean).compareAndSet(false, true)) {
            // Draining empties the queue, so this single response settles every fetch queued so
            // far.
            val list =
                ServerRequestTask.filterAllowed(
                    ((task.target) as BatchQueue).drain(),
                )
            if (list.isEmpty()) {
                return
            }
            var shouldCountRequestTime: Boolean
            // 401, 402 and 403 are announced on the event bus; any other failure fails the pending requests.
            if (response != null && "401" == response.code) {
                (holder as VpnManager).requestKind = 100
                EventBus.getDefault().post(SessionKicked())
                shouldCountRequestTime = false
            } else if (response != null && "402" == response.code) {
                EventBus.getDefault().post(AppEvent(27, false))
                shouldCountRequestTime = false
            } else if (response != null && "403" == response.code) {
                val rules = CountryRules.getInstance()
                val data =
                    KeyValue().apply {
                        this.key = response.key
                        this.value = response.message
                    }
                rules.serverTask = data
                // The posted event is read back from the CountryRules singleton right after the
                // KeyValue with the response key and message is stored there.
                val event = CountryRules.getInstance().serverTask
                EventBus.getDefault().post(event)
                shouldCountRequestTime = false
            } else {
                shouldCountRequestTime = true
            }
            // Only unclassified failures record request time and go through failPendingRequests;
            // for 401 to 403, each callback gets onFailure2 with an empty string instead.
            if (shouldCountRequestTime) {
                ServerRequestTask.recordRequestTime(list, keepAliveNanos)
                task.failPendingRequests(list, false)
            } else {
                for (item in list) {
                    val params = item as FetchParams
                    try {
                        // A RuntimeException from one callback is caught, so the remaining
                        // callbacks still run.
                        params.callback?.onFailure2("")
                    } catch (e2: RuntimeException) {
                        "device waiter terminal callback failed: ".plus(e2.javaClass.getSimpleName())
                    }
                }
            }
            // For example, a null response logs device_request_failed; otherwise the response
            // message is logged.
            val errorMessage = if (response == null) "device_request_failed" else response.message
            if (mode != 2) {
                val analytics = VpnAnalytics.analytics
                VpnAnalytics.logEventWithDomain(
                    Bundle().apply {
                        putString("msg", errorMessage)
                    },
                    "api_device_fail",
                )
            }
        }
    }

    override fun notifyResult(
        result: Any?,
        response: ApiResponse?,
    ) {
        // A non-null result of another type throws ClassCastException here, before the flag is
        // set; after this line, result is treated as HaloDeviceResult.
        result as HaloDeviceResult?
        if ((called as AtomicBoolean).compareAndSet(false, true)) {
            val successfulParams =
                ServerRequestTask.filterAllowed(
                    ((queue as ServerRequestTask).target as BatchQueue).drain(),
                )
            if (successfulParams.isEmpty()) {
                return
            }
            // A null result or a serverTime of zero or less counts as invalid and goes to the else
            // branch.
            if (result != null && result.serverTime > 0) {
                SwanApplication.getInstance()
                val now = System.currentTimeMillis()
                // "on" and "off" are switch values, not country codes.
                val hasServerCountry =
                    !TextUtils.isEmpty(result.serverCountry) &&
                        !"on".equals(result.serverCountry) &&
                        !"off".equals(result.serverCountry)
                var serverCountryUpdated = false
                for (item in successfulParams) {
                    val next = item as FetchParams
                    val request = next.request
                    val serverTimeMs = result.serverTime
                    // Every drained request gets the same server time and the same local now.
                    // ServerClock.latest is replaced on each item, pairing the server time with
                    // elapsedRealtime read at that moment.
                    request.connectStartMs = serverTimeMs
                    request.lastCheckMs = now
                    val elapsedRealtime = SystemClock.elapsedRealtime()
                    if (serverTimeMs > 0) {
                        ServerClock.latest =
                            ServerClock(
                                serverTimeMs,
                                elapsedRealtime,
                            )
                    }
                    // The country is written only into requests whose own mode is not 2, and the
                    // flag then causes a single persist for the batch.
                    if (hasServerCountry && next.mode != 2) {
                        val settings = next.request.settings
                        val value = result.serverCountry
                        settings.serverCountry = value ?: ""
                        serverCountryUpdated = true
                    }
                }
                if (serverCountryUpdated) {
                    val serverCountry = result.serverCountry
                    // The country is stored under settings_server_country_code in the default MMKV
                    // store; the user property is set only when the manager has a context.
                    MMKV.defaultMMKV().putString("settings_server_country_code", serverCountry)
                    val application2 = (holder as VpnManager).context
                    val mainHandler = AppHandlers.mainHandler
                    if (application2 != null) {
                        VpnAnalytics.getAnalytics().setUserProperty("vpn_server_country", result.serverCountry)
                    }
                }
                // VIP servers are reloaded on every valid result, whether or not the country
                // changed.
                VpnAccessGrantManager.INSTANCE.reloadVipServers()
                if (mode != 2) {
                    val analytics = VpnAnalytics.analytics
                    VpnAnalytics.logEventWithDomain(Bundle(), "api_device_success")
                }
            } else {
                // Here an invalid response is handled like an unclassified failure: timing is
                // recorded, the batch fails and the method returns without re-running any fetch.
                ServerRequestTask.recordRequestTime(successfulParams, keepAliveNanos)
                (queue as ServerRequestTask).failPendingRequests(successfulParams, false)
                if (mode != 2) {
                    val analytics = VpnAnalytics.analytics
                    VpnAnalytics.logEventWithDomain(Bundle().apply { putString("msg", "device_response_invalid") }, "api_device_fail")
                }
                return
            }
            // Each fetch is re-run with its original request, mode, refresh, callback and token,
            // now that the device data is applied.
            for (item in successfulParams) {
                val params = item as FetchParams
                // Permission is checked again per item, since it may differ from what
                // filterAllowed saw when the queue was drained.
                if (!ServerRequestTask.isRequestAllowed(params.mode, params.token)) {
                    continue
                }
                // A RuntimeException from one fetch is caught, so the later fetches still start.
                try {
                    (queue as ServerRequestTask).fetchServerList(
                        params.request,
                        params.mode,
                        params.refresh,
                        params.callback,
                        params.token,
                    )
                } catch (e2: RuntimeException) {
                    "device waiter continuation failed: ".plus(e2.javaClass.getSimpleName())
                }
            }
        }
    }

    /**
     * Start notifications need no handling here.
     */
    override fun notifyStarted(response: ApiResponse?) {
    }
}
