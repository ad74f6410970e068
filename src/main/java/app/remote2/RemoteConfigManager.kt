/*
 * Keeps the server's remote configuration in a process-wide cache backed by preferences, and
 * coordinates fetching it. The instance side posts one request per RemoteRequest to its worker
 * handler. The companion holds the shared state: saveRemote stores a JSON copy and refreshes
 * domain, ad and country data, rolling back if that fails, and loadRemote fills the cache from
 * preferences on first read. requestWhenOnline and drainPending share joinGate so that overlapping
 * callers join a single in-flight attempt and are all notified when it completes.
 */
package app.remote2

import app.callbacks.JsonUtils
import app.callbacks.VpnAnalytics
import app.ads.AdManager
import app.ads2.AdBaseView
import app.dispatch3.SwitchRunnable
import app.prefs.AppPrefs
import app.remote.MultiRoleHandler
import app.teltetor.AppRuntimeHelper
import app.teltetor.CountryRules
import app.ui.handlers.DispatchRunnable
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import com.google.gson.reflect.TypeToken
import com.fenrivel.haloswan.SwanApplication
import com.fenrivel.haloswan.ui.model.HaloServerRemote
import app.config.RemoteCallback
import app.adsync.AdSyncTask
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/** Persists and serves the server-provided remote configuration. */
class RemoteConfigManager(
    context: Context,
    val callback: RemoteCallback,
    timeoutMs: Long
) {
    /**
     * Starts with the single RemoteRequest added in init and is iterated by requestAllRemotes.
     */
    val clients = ArrayList<RemoteRequest>()
    val requestCounter = AtomicInteger(0)
    val started = AtomicBoolean(false)
    /**
     * Passed together with each request to the DispatchRunnable built in requestAllRemotes.
     */
    val requestTask = MultiRoleHandler(this)

    init {
        clients.add(RemoteRequest(context, timeoutMs))
        requestCounter.set(0)
    }

    /**
     * Logs two analytics events, then posts a DispatchRunnable with role 5 to each client's own
     * workerHandler instead of running the requests inline.
     */
    fun requestAllRemotes() {
        VpnAnalytics.setRemotePhase("remote_all_request_start")
        val appContext = SwanApplication.appContext
        val bundle = Bundle()
        bundle.putString("request_host", com.bumptech.glide.c_2.b)
        VpnAnalytics.logEventWithDomain(bundle, "vpn_request_all_remote")
        VpnAnalytics.logEventWithDomain(Bundle(), "vpn_request_remote")
        val size = clients.size
        for (index in 0 until size) {
            val remoteRequest = clients[index]
            remoteRequest.javaClass
            VpnAnalytics.setRemotePhase("remote_request_scheduled")
            val remoteRequest2 = remoteRequest
            val runnable = DispatchRunnable(5, remoteRequest2, requestTask)
            remoteRequest2.workerHandler.post(runnable)
        }
    }

    companion object {
        /**
         * Written under the class lock in saveRemote and loadRemote but read without a lock on
         * loadRemote's fast path, so it is volatile to make a newly set reference visible to other
         * threads.
         */
        @Volatile
        var remoteConfig: HaloServerRemote? = null

        @Volatile
        var savedAtMs: Long = 0

        /**
         * Lock and state for the join protocol; pendingHosts, finished and startedAt are read and
         * written only inside synchronized(joinGate).
         */
        val joinGate = RemoteRequestState()
        /**
         * Used by drainPending to deliver listeners on the main thread when it is called from
         * another thread.
         */
        val mainHandler = Handler(Looper.getMainLooper())

        /** Stores the remote config under the class lock and persists it; rolls back the cache on failure. */
        @JvmStatic
        fun saveRemote(remote: HaloServerRemote?) {
            synchronized(RemoteConfigManager::class.java) {
                // Serializing and parsing back yields a separate copy, so later changes to the
                // caller's object don't reach the cache; a null result is rejected before any
                // state changes.
                val cloned = JsonUtils.gson.fromJson(
                    JsonUtils.toJson(remote),
                    TypeToken.get(HaloServerRemote::class.java)
                ) as HaloServerRemote?
                if (cloned == null) {
                    throw IllegalArgumentException("remote payload is not round-trip safe")
                }
                // A missing map becomes an empty one, so both the cache and the persisted payload
                // carry a non-null domainToIp.
                if (cloned.domainToIp == null) {
                    cloned.domainToIp = HashMap()
                }
                val payload = JsonUtils.toJson(cloned)

                // The previous values are kept for rollback; loadRemote may take the class lock
                // again here, which is allowed because synchronized is reentrant.
                val previous = loadRemote()
                val previousSavedAtMs = savedAtMs
                val savedAt = System.currentTimeMillis()
                // Order matters: cache first, then refreshConnections, then preferences, so
                // preferences are written only after a successful refresh; if either step throws,
                // the old cache and timestamp are restored, connections are refreshed for them and
                // the failure is rethrown.
                remoteConfig = cloned
                savedAtMs = savedAt
                try {
                    refreshConnections()
                    AppPrefs(SwanApplication.getInstance(), 0).apply {
                        putStringPref("halo_server_remote_json", payload)
                        putLongPref(savedAt, "halo_server_remote_saved_at_ms")
                    }
                } catch (failure: RuntimeException) {
                    remoteConfig = previous
                    savedAtMs = previousSavedAtMs
                    try {
                        refreshConnections()
                    } catch (rollbackFailure: RuntimeException) {
                        // A failed rollback is ignored; the original failure is rethrown below.
                    }
                    throw failure
                }
            }
        }

        /**
         * Reloads the domain cache, domain selection, ad settings and country lists, and evicts
         * idle HTTP connections when the domain changed; it then copies the ad list and posts an
         * AdSyncTask to AdManager's main handler with a new request id.
         */
        @JvmStatic
        fun refreshConnections() {
            AppRuntimeHelper.getAdListHolder().javaClass
            val domainChanged = AppRuntimeHelper.refreshDomainCache()
            AppRuntimeHelper.getAdListHolder().javaClass
            AppRuntimeHelper.selectDomainAndLoad()
            AppRuntimeHelper.getAdListHolder().javaClass
            AppRuntimeHelper.loadAdSettings()
            CountryRules.getInstance().loadCountryLists()
            if (domainChanged) {
                val appHttpClient = SwanApplication.getInstance().httpClient
                if (appHttpClient != null) {
                    // Close idle connections so new requests use the changed domain. Busy ones keep
                    // serving their current requests.
                    appHttpClient.connectionPool.evictAll()
                }
            }

            val initHolder = AppRuntimeHelper.getInitHolder()
            val rawAds = AppRuntimeHelper.getAdListHolder().adList as ArrayList<Any?>?
            initHolder.javaClass
            val adManager = AdManager.getInstance()
            adManager.javaClass
            val adList = ArrayList<AdBaseView>()
            // Null entries are skipped; each remaining ad is copied field by field into a new
            // AdBaseView so AdManager gets objects separate from the holder's list.
            rawAds?.forEach { raw ->
                val item = raw as AdBaseView? ?: return@forEach
                adList.add(AdBaseView().apply {
                    adType = item.adType
                    level = item.level
                    adTag = item.adTag
                    adName = item.adName
                })
            }
            val snapshot = adList
            val signature = AdManager.buildSignature(snapshot)
            val requestId = adManager.requestCounter.incrementAndGet()
            adManager.mainHandler.post(AdSyncTask(adManager, requestId, signature, snapshot, 2))
        }

        /**
         * Returns ipCountry only when savedAtMs is positive and the age is between 0 and
         * 604,800,000 ms, i.e. 168 hours; savedAtMs of 0 or a clock set back before the save gives
         * null.
         */
        @JvmStatic
        fun getIpCountry(): String? {
            val remote = loadRemote() ?: return null
            val savedAt = savedAtMs
            val age = System.currentTimeMillis() - savedAt
            return if (savedAt > 0 && age >= 0 && age < 604_800_000L) remote.ipCountry else null
        }

        @JvmStatic
        fun getServerDomain(): String {
            // A cached or stored remote config wins even if its serverDomain is null, which yields
            // ""; the devicePrefs value is consulted only when there is no remote config.
            val remote = loadRemote()
            if (remote != null) {
                return remote.serverDomain ?: ""
            }

            val domainPeriod = SwanApplication.getInstance()
                .getSharedPreferences("devicePrefs", Context.MODE_PRIVATE)
                .getString("domain_period", "") ?: ""
            if (TextUtils.isEmpty(domainPeriod)) {
                return ""
            }

            // The value must look like "domain#millis"; "host#" becomes ["host"] after trailing
            // empties are dropped and, like "a#b#c", fails the size check.
            val split = domainPeriod.split("#".toRegex())
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()
            if (split.size != 2) {
                return ""
            }

            val calendar = Calendar.getInstance()
            try {
                // A non-numeric timestamp part yields "".
                calendar.timeInMillis = split[1].toLong()
            } catch (_: NumberFormatException) {
                return ""
            }

            // The stored domain is used for at most 168 hours after it was saved.
            val hours = ((Calendar.getInstance().time.time - calendar.time.time) / 3_600_000L).toInt()
            return if (hours > 168) "" else split[0]
        }

        /** Splits a CSV string and drops empty entries. */
        @JvmStatic
        fun splitCommaList(value: String): ArrayList<String> {
            // Example: "a,,b," yields [a, b]; an empty string yields an empty list.
            val tokens = ArrayList<String>()
            value.split(",".toRegex())
                .dropLastWhile { it.isEmpty() }
                .forEach { token ->
                    if (!TextUtils.isEmpty(token)) {
                        tokens.add(token)
                    }
                }
            return tokens
        }

        /** Returns the cached remote config, loading it from preferences, or null when unavailable. */
        @JvmStatic
        fun loadRemote(): HaloServerRemote? {
            // Fast path without locking; a cached value is returned even if its timestamp is old.
            if (remoteConfig != null) {
                return remoteConfig
            }
            val sharedPreferences = SwanApplication.getInstance()
                .getSharedPreferences("devicePrefs", Context.MODE_PRIVATE)
            // A missing or empty preference returns null without touching the cache.
            val json = sharedPreferences.getString("halo_server_remote_json", "")
            if (TextUtils.isEmpty(json)) {
                return null
            }
            return try {
                val remote = JsonUtils.gson.fromJson(
                    json,
                    TypeToken.get(HaloServerRemote::class.java)
                ) as HaloServerRemote?
                if (remote != null) {
                    if (remote.domainToIp == null) {
                        remote.domainToIp = HashMap()
                    }
                    // Re-checked under the lock because another thread may have set the cache
                    // while this one parsed; the existing value wins, and savedAtMs is read from
                    // preferences only when this thread installs its result.
                    synchronized(RemoteConfigManager::class.java) {
                        val current = remoteConfig
                        if (current != null) {
                            return current
                        }
                        savedAtMs = sharedPreferences.getLong("halo_server_remote_saved_at_ms", 0)
                        remoteConfig = remote
                    }
                }
                remote
            } catch (e: Exception) {
                e.message
                null
            }
        }

        /**
         * Queues the listener and, when no request is in progress, waits up to 40 seconds for a
         * network with internet capability before starting the remote request.
         */
        @JvmStatic
        fun requestWhenOnline(host: ChangeListener?) {
            VpnAnalytics.setRemotePhase("remote_join")
            // The listener is always queued. Only the caller that finds the gate open closes it
            // and gets join.second true; later callers wait for that attempt's drain.
            val join = synchronized(joinGate) {
                if (host != null) {
                    joinGate.pendingHosts.add(host)
                }
                if (joinGate.finished) {
                    Pair(joinGate.startedAt, false)
                } else {
                    joinGate.finished = true
                    // Bumping startedAt gives this attempt a new id, so drainPending ignores
                    // completions from older attempts.
                    joinGate.startedAt += 1
                    Pair(joinGate.startedAt, true)
                }
            }
            if (!join.second) {
                VpnAnalytics.setRemotePhase("remote_join_existing")
                return
            }
            val gateId = join.first
            // Passed to RemoteRefreshTask; it lies 40 seconds after this attempt started.
            val deadline = SystemClock.elapsedRealtime() + 40_000L
            VpnAnalytics.setRemotePhase("remote_gate_wait")

            val appContext = SwanApplication.appContext?.applicationContext
            val refreshTask = RemoteRefreshTask(gateId, deadline)
            val gateFallback = RemoteGateFallbackTask(gateId, 0)

            // If the connectivity service is missing or throws, gateFallback runs at once with
            // this attempt's id.
            val connectivityManager = try {
                appContext?.getSystemService(
                    Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            } catch (failure: RuntimeException) {
                gateFallback.run()
                return
            }
            if (connectivityManager == null) {
                gateFallback.run()
                return
            }

            try {
                val activeNetwork = connectivityManager.activeNetwork
                val caps = activeNetwork?.let(connectivityManager::getNetworkCapabilities)
                // Already on a network with internet capability: refresh now without registering a
                // callback.
                if (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true) {
                    refreshTask.run()
                    return
                }
            } catch (failure: RuntimeException) {
                // Fall through and wait for a network callback instead.
            }

            // The finished flag is shared with the timeout and the network callback; the catch
            // below claims it with compareAndSet so its cleanup and fallback run at most once.
            val handler = Handler(Looper.getMainLooper())
            val finished = AtomicBoolean(false)
            val callbackRef = AtomicReference<NetworkAvailabilityCallback?>()
            // cleanup gets the reference rather than the callback because the callback is built
            // afterwards and set into it below.
            val cleanup = DispatchRunnable(4, callbackRef, connectivityManager)
            val timeout = SwitchRunnable(finished, cleanup, gateFallback, 23)
            val callback = NetworkAvailabilityCallback(
                finished, handler, timeout, cleanup, refreshTask, connectivityManager)
            callbackRef.set(callback)

            try {
                // The timeout is posted before registering, so the 40-second limit applies even
                // when no network ever arrives.
                handler.postDelayed(timeout, 40_000L)
                connectivityManager.registerDefaultNetworkCallback(callback)
                // Checks the current active network at once in case it became available between
                // the capability check and registration.
                connectivityManager.activeNetwork?.let(callback::onAvailable)
            } catch (failure: RuntimeException) {
                handler.removeCallbacks(timeout)
                if (finished.compareAndSet(false, true)) {
                    cleanup.run()
                    gateFallback.run()
                }
            }
        }

        @JvmStatic
        fun drainPending(gateId: Long, success: Boolean) {
            val hosts: List<Any?> = synchronized(joinGate) {
                if (!joinGate.finished || gateId != joinGate.startedAt) return@synchronized emptyList<Any?>()
                joinGate.finished = false
                // The gate is reopened and the queued listeners are copied and cleared in one
                // locked step, so a listener added afterwards waits for the next attempt.
                if (joinGate.pendingHosts.isEmpty()) emptyList<Any?>() else ArrayList<Any?>(joinGate.pendingHosts).also {
                    joinGate.pendingHosts.clear()
                }
            }
            if (hosts.isEmpty()) return
            // Listeners run outside the lock, so one that calls requestWhenOnline again finds the
            // gate open and starts a new attempt.
            val dispatch = Runnable { hosts.forEach { (it as ChangeListener).onChanged(success) } }
            if (Looper.myLooper() == Looper.getMainLooper()) dispatch.run() else mainHandler.post(dispatch)
        }

        @JvmStatic
        fun normalizeUrl(url: String?): String {
            if (url == null || url.trim { it <= ' ' }.isEmpty()) return ""
            val trimmed = url.trim { it <= ' ' }
            return when {
                trimmed.regionMatches(0, "https://", 0, 8, ignoreCase = true) -> "https://${trimmed.substring(8)}"
                trimmed.regionMatches(0, "http://", 0, 7, ignoreCase = true) -> "http://${trimmed.substring(7)}"
                else -> "http://$trimmed"
            }
        }

        private const val REMOTE_FRESH_TTL_MS = 24 * 60 * 60 * 1_000L

        /**
         * Requires a positive timestamp not later than now and an age under 24 hours; with a
         * timestamp of 1,000, now 86,400,999 is fresh and 86,401,000 is not.
         */
        @JvmStatic
        fun isFresh(timestampMs: Long, nowMs: Long): Boolean =
            timestampMs > 0 && nowMs >= timestampMs && nowMs - timestampMs < REMOTE_FRESH_TTL_MS
    }
}
