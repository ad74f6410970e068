/*
 * Passes remote-config and server-group callbacks on to the object it wraps, casting target to the
 * type each callback needs. A resolved server is applied only once per manager, guarded by the
 * manager's started flag, and then handed to the manager's callback, with analytics phases
 * recorded along the way. If applying it throws, the shared resolver cache is reset, the flag is
 * cleared and the attempt counts as a failure. Server-group results are posted to the activity's
 * UI thread with code 0 for success and 1 for failure.
 */
package app.remote

import android.content.Context
import android.os.Bundle
import app.callbacks.VpnAnalytics
import app.remote2.NetworkHostResolver
import app.remote2.RemoteConfigManager
import app.remote2.RemoteServerListener
import app.teltetor.ResultCallback
import app.ui.handlers.ServerGroupRefreshRunnable
import com.bumptech.glide.c_2
import com.fenrivel.haloswan.SwanApplication
import com.fenrivel.haloswan.ui.ServerGroupActivity
import com.fenrivel.haloswan.ui.model.HaloServerRemote
import java.util.concurrent.atomic.AtomicInteger

/**
 * Each role casts target to the type it needs, so a method called on an instance built around
 * another type throws ClassCastException. (The roles that no app code constructs, library stream
 * readers and maps, stand in leftout/app/remote/MultiRoleHandler.kt.)
 */
@Suppress("UNCHECKED_CAST")
class MultiRoleHandler(target: Any) : ResultCallback,
    RemoteServerListener {
    val target: Any

    init {
        this.target = target
    }

    override fun onServerResolved(remote: HaloServerRemote?) {
        if (remote == null) {
            return
        }
        val manager = target as RemoteConfigManager
        // Only the first caller to flip started from false to true applies its remote, so later
        // resolutions from other clients return here.
        if (!manager.started.compareAndSet(false, true)) {
            return
        }
        try {
            VpnAnalytics.setRemotePhase("remote_apply_start")
            RemoteConfigManager.saveRemote(remote)
        } catch (e: RuntimeException) {
            // Drop the cached resolver state so the next request starts fresh.
            val resolver = NetworkHostResolver.instance
            // The resolver's generation is bumped and its cached network and result are cleared
            // under its monitor, so the four fields change as one step.
            synchronized(resolver) {
                resolver.networkGeneration += 1L
                resolver.cachedNetwork = null
                resolver.cachedResult = null
                resolver.resultValid = false
            }
            (target as RemoteConfigManager).started.set(false)
            VpnAnalytics.setRemotePhase("remote_apply_failure")
            VpnAnalytics.logCrashlyticsMessage("remote_apply_failure type=" + e.javaClass.simpleName)
            "apply remote config failed: " + e.javaClass.simpleName
            // started was reset just before this call, so a later client's result can still be
            // applied; this failure counts toward the total like any other.
            this.onServerFailed()
            return
        }
        VpnAnalytics.setRemotePhase("remote_apply_success")
        VpnAnalytics.logEventWithDomain(Bundle(), "vpn_request_remote_success")
        val context: Context? = SwanApplication.appContext
        val host = c_2.b
        val bundle = Bundle()
        bundle.putString("request_host", host)
        VpnAnalytics.logEventWithDomain(bundle, "vpn_request_all_remote_success")
        val callback = (target as RemoteConfigManager).callback
        if (callback != null) {
            callback.onRemoteLoaded(remote)
        }
    }

    override fun onServerFailed() {
        val manager: RemoteConfigManager = target as RemoteConfigManager
        val counter: AtomicInteger = manager.requestCounter
        counter.incrementAndGet()
        // With 3 clients, the third failure makes the counter 3, and 3 >= 3 reports overall
        // failure; because the test is >=, any further failure reports again.
        if (counter.get() >= manager.clients.size) {
            VpnAnalytics.setRemotePhase("remote_all_request_failure")
            VpnAnalytics.logEventWithDomain(Bundle(), "api_dns_request_fail")
            val callback = manager.callback
            if (callback != null) {
                callback.onRemoteFailed()
            }
        }
    }

    /**
     * The message is ignored; the runnable gets this handler and code 1.
     */
    override fun onFailure2(message: String) {
        (target as ServerGroupActivity).runOnUiThread(
            ServerGroupRefreshRunnable(
                this,
                1
            )
        )
    }

    /**
     * The list is ignored; the runnable gets this handler and code 0.
     */
    override fun onSuccess(list: List<*>) {
        (target as ServerGroupActivity).runOnUiThread(
            ServerGroupRefreshRunnable(
                this,
                0
            )
        )
    }
}
