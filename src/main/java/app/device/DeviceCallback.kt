package app.device

import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import app.base2.ExceptionLogger
import app.billing.BatchQueue
import app.callback.ApiResponse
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
import `in`.h_2
import app.net.g
import kn.c_2
import app.device.l_2
import app.device.o_2
import pay.model.KeyValue
import pay.model.UnauthorizedEvent
import rn.e_2

class DeviceCallback : TaskCallback {
    val queue: Any
    val called: Any
    val keepAliveNanos: Long
    val mode: Int
    val holder: Any

    constructor(
        taskRunner: c_2,
        mode: Int,
        keepAliveDuration: Long,
        timeUnit: TimeUnit,
    ) {
        this.mode = mode
        val keepAliveDuration2 = keepAliveDuration
        // Example: 5 minutes becomes 300,000,000,000 ns.
        keepAliveNanos = timeUnit.toNanos(keepAliveDuration)
        called = taskRunner.d()
        holder = g("${h_2.b} ConnectionPool connection closer", 2, this)
        queue = ConcurrentLinkedQueue<Any>()
        // Zero and negative durations are rejected, but only after the fields above are assigned.
        if (keepAliveDuration2 <= 0L) {
            throw IllegalArgumentException("keepAliveDuration <= 0: $keepAliveDuration2")
        }
    }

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

    // Drops call references whose owner was garbage-collected and reports them as leaks.
    fun pruneLeakedConnections(
        connectionPool: o_2,
        now: Long,
    ): Int {
        val utc = h_2.a
        val connections = connectionPool.p
        var index = 0
        while (true) {
            if (index >= connections.size) {
                break
            }
            val reference = connections[index] as Reference<*>
            // A cleared reference means its owner was collected without releasing it.
            if (reference.get() == null) {
                val callReference = reference as l_2
                val message = "A connection to ${connectionPool.c.a.i} was leaked. Did you forget to close a response body?"
                e_2.a.k(callReference.a, message)
                // The index is not advanced after a removal, because the next element shifts into
                // this slot.
                connections.removeAt(index)
                // Once the last reference is gone, the pool time is set to one keep-alive interval
                // before now and zero is returned.
                if (connections.isEmpty()) {
                    connectionPool.q = now - keepAliveNanos
                    return 0
                }
            } else {
                index++
            }
        }
        // This is the number of references whose owners are still reachable.
        return connections.size
    }

    override fun notifyFailed(
        response: ApiResponse?,
        e: Throwable?,
    ) {
        val task = queue as ServerRequestTask
        // Only the first of notifyFailed and notifyResult gets past this check, because both share
        // the same flag. Any later call for the same batch does nothing.
        if ((called as AtomicBoolean).compareAndSet(false, true)) {
            // The queue is drained before filtering, so requests that are filtered out are
            // dropped, not left queued. An empty list returns early and logs no analytics.
            val list =
                ServerRequestTask.filterAllowed(
                    ((task.target) as BatchQueue).drain(),
                )
            if (list.isEmpty()) {
                return
            }
            // Responses with codes 401, 402 and 403 skip recording the request time and failing
            // the pending requests. Each callback is failed directly instead.
            var shouldCountRequestTime: Boolean
            // 401, 402 and 403 are announced on the event bus; any other failure fails the pending requests.
            if (response != null && response.code == 401) {
                (holder as VpnManager).requestKind = 100
                EventBus.getDefault().post(UnauthorizedEvent())
                shouldCountRequestTime = false
            } else if (response != null && response.code == 402) {
                EventBus.getDefault().post(AppEvent(27, false))
                shouldCountRequestTime = false
            } else if (response != null && response.code == 403) {
                val rules = CountryRules.getInstance()
                val data =
                    KeyValue().apply {
                        this.key = response.errorKey
                        this.value = response.errorValue
                    }
                rules.serverTask = data
                val event = CountryRules.getInstance().serverTask
                EventBus.getDefault().post(event)
                shouldCountRequestTime = false
            } else {
                shouldCountRequestTime = true
            }
            if (shouldCountRequestTime) {
                ServerRequestTask.recordRequestTime(list, keepAliveNanos)
                task.failPendingRequests(list, false)
            } else {
                for (item in list) {
                    val params = item as FetchParams
                    // Each callback has its own try block, so one that throws does not stop the
                    // rest from being notified.
                    try {
                        params.callback?.onFailure2("")
                    } catch (e2: RuntimeException) {
                        "device waiter terminal callback failed: ".plus(e2.javaClass.getSimpleName())
                        val level = ExceptionLogger.DEFAULT_LEVEL
                    }
                }
            }
            val level2 = ExceptionLogger.DEFAULT_LEVEL
            // A null response has no message, so this fixed key is logged in its place.
            val errorMessage = if (response == null) "device_request_failed" else response.message
            // Analytics is never logged in mode 2.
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
        result as HaloDeviceResult?
        if ((called as AtomicBoolean).compareAndSet(false, true)) {
            val successfulParams =
                ServerRequestTask.filterAllowed(
                    ((queue as ServerRequestTask).target as BatchQueue).drain(),
                )
            if (successfulParams.isEmpty()) {
                return
            }
            // A null result, or a server time of zero or less, counts as an invalid response. The
            // pending requests are then failed the same way as a generic failure.
            if (result != null && result.serverTime > 0) {
                SwanApplication.getInstance()
                val level = ExceptionLogger.DEFAULT_LEVEL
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
                    request.connectStartMs = serverTimeMs
                    request.lastCheckMs = now
                    // The server time is paired with the monotonic elapsedRealtime, so later time
                    // can be derived without relying on the device wall clock.
                    val elapsedRealtime = SystemClock.elapsedRealtime()
                    if (serverTimeMs > 0) {
                        ServerClock.latest =
                            ServerClock(
                                serverTimeMs,
                                elapsedRealtime,
                            )
                    }
                    // Requests in mode 2 never take the server country.
                    if (hasServerCountry && next.mode != 2) {
                        val settings = next.request.settings
                        val value = result.serverCountry
                        settings.owner = value ?: ""
                        serverCountryUpdated = true
                    }
                }
                // The country is persisted and reported only if at least one request actually took
                // it.
                if (serverCountryUpdated) {
                    val serverCountry = result.serverCountry
                    MMKV.defaultMMKV().putString("settings_server_country_code", serverCountry)
                    val application2 = (holder as VpnManager).context
                    val mainHandler = AppHandlers.mainHandler
                    // The user property is set only when the manager has a context.
                    if (application2 != null) {
                        VpnAnalytics.getAnalytics().setUserProperty("vpn_server_country", result.serverCountry)
                    }
                }
                VpnAccessGrantManager.INSTANCE.reloadVipServers()
                if (mode != 2) {
                    val analytics = VpnAnalytics.analytics
                    VpnAnalytics.logEventWithDomain(Bundle(), "api_device_success")
                }
            } else {
                ServerRequestTask.recordRequestTime(successfulParams, keepAliveNanos)
                (queue as ServerRequestTask).failPendingRequests(successfulParams, false)
                if (mode != 2) {
                    val analytics = VpnAnalytics.analytics
                    VpnAnalytics.logEventWithDomain(Bundle().apply { putString("msg", "device_response_invalid") }, "api_device_fail")
                }
                return
            }
            // On success, every drained request runs fetchServerList again. Each is rechecked
            // first, and those no longer allowed are skipped.
            for (item in successfulParams) {
                val params = item as FetchParams
                if (!ServerRequestTask.isRequestAllowed(params.mode, params.token)) {
                    continue
                }
                // A continuation that throws is caught, so the remaining requests still run.
                try {
                    (queue as ServerRequestTask).fetchServerList(
                        params.request,
                        params.mode,
                        params.flag,
                        params.callback,
                        params.token,
                    )
                } catch (e2: RuntimeException) {
                    "device waiter continuation failed: ".plus(e2.javaClass.getSimpleName())
                    val level = ExceptionLogger.DEFAULT_LEVEL
                }
            }
        }
    }

    override fun notifyStarted(response: ApiResponse?) {
    }
}
