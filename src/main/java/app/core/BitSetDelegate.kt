package app.core

import app.jalsano.JalsaNoTimeoutTask
import app.acquisition2.AcquisitionPayload
import app.teltetor.ResultCallback
import com.fenrivel.haloswan.pay.access.VpnAccessGrantManager
import com.fenrivel.haloswan.ui.auth.JalsaNoActivity

/**
 * كائن متعدد الأدوار يحدد [kind] دوره. (The library roles, such as kind 1, a chained bit set, and
 * kinds 10 and 14, media inputs that subtract a fixed start offset, stand in
 * leftout/app/core/BitSetDelegate.kt.)
 */
class BitSetDelegate : ResultCallback {

    val kind: Int
    var longValue: Long = 0L
    var target: Any? = null

    /**
     * The two (long, target, kind) constructors differ only in parameter order. Both set the same
     * three fields.
     */
    constructor(longValue: Long, target: Any?, kind: Int) {
        this.kind = kind
        this.longValue = longValue
        this.target = target
    }

    constructor(target: Any?, longValue: Long, kind: Int) {
        this.kind = kind
        this.target = target
        this.longValue = longValue
    }

    constructor(pool: AcquisitionPayload, pendingId: Long) {
        kind = 8
        // A pending id must be positive. Zero or a negative id is rejected.
        if (pendingId <= 0L) {
            throw IllegalArgumentException("invalid pending acquisition")
        }
        target = pool
        longValue = pendingId
    }

    /**
     * Kind 4 starts with an empty insertion-ordered map and -1. Kind 5 keeps the defaults. Any
     * other kind starts at 0, and kind 1 is a bit-set node.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            4 -> {
                target = LinkedHashMap<Any?, Any?>()
                longValue = -1L
            }
            5 -> Unit
            else -> longValue = 0L
        }
    }

    /**
     * The pending request id is cleared before the result is posted to the UI thread. The last
     * argument is 2 here (reset and COMPLETE) and 1 on failure.
     */
    fun onAuthSucceeded() {
        val activity = target as JalsaNoActivity
        activity.pendingRequestId = 0L
        val requestId = longValue
        activity.runOnUiThread(JalsaNoTimeoutTask(this, requestId, 2))
    }

    fun onAuthFailed(message: String) {
        val activity = target as JalsaNoActivity
        activity.pendingRequestId = 0L
        val requestId = longValue
        activity.runOnUiThread(JalsaNoTimeoutTask(this, requestId, 1))
    }

    /**
     * Kind 7 is the base list fetch callback of the VIP location check: failure and result end the
     * same way. On the main thread, a callback whose epoch is still the current one clears the
     * pending flag and republishes the access state. (The MainActivity role of these two methods
     * stands in leftout/app/core/BitSetDelegate.kt.)
     */
    override fun onFailure2(msg: String?) {
        (target as VpnAccessGrantManager).mainHandler.post { onBaseListDone() }
    }

    override fun onSuccess(earlyServers: List<*>?) {
        (target as VpnAccessGrantManager).mainHandler.post { onBaseListDone() }
    }

    private fun onBaseListDone() {
        val manager = target as VpnAccessGrantManager
        if (manager.requestEpoch == longValue) {
            manager.listRequestPending = false
            manager.postStateUpdate()
        }
    }
}
