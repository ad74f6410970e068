package app.core

import app.jalsano.JalsaNoTimeoutTask
import app.acquisition2.AcquisitionPayload
import app.main.MainTask
import app.main.RetryOutcomeTask
import app.session.QueryCallback
import app.session.SessionRegistry
import com.google.android.material.datepicker.CallbackRunnable
import com.fenrivel.haloswan.pay.access.AccessClient
import com.fenrivel.haloswan.ui.MainActivity
import com.fenrivel.haloswan.ui.auth.JalsaNoActivity

/**
 * كائن متعدد الأدوار يحدد [kind] دوره. (The library roles, such as kind 1, a chained bit set, and
 * kinds 10 and 14, media inputs that subtract a fixed start offset, stand in
 * leftout/app/core/BitSetDelegate.kt.)
 */
class BitSetDelegate : QueryCallback {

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
     * Kind 7 posts the same callback code on failure and on result. Otherwise, id -1 resets the
     * session registry and sets status 3, and any other id is recorded as a failure on
     * retryBarrier.
     */
    override fun onQueryFailed(message: String) {
        when (kind) {
            7 -> {
                val handler = (target as AccessClient).handler
                val requestId = longValue
                handler.post(CallbackRunnable(this, requestId, 4))
            }
            else -> {
                val activity = target as MainActivity
                val requestId = longValue
                if (requestId == -1L) {
                    SessionRegistry.instance().reset()
                    activity.setStatus(3)
                    activity.handler.post(MainTask(activity, 0))
                } else {
                    val outcome = activity.retryBarrier.record(requestId, false)
                    activity.handler.post(RetryOutcomeTask(this, requestId, outcome, 0))
                }
            }
        }
    }

    override fun onQueryResult(results: List<*>) {
        when (kind) {
            7 -> {
                val handler = (target as AccessClient).handler
                val requestId = longValue
                handler.post(CallbackRunnable(this, requestId, 4))
            }
            else -> {
                val activity = target as MainActivity
                val requestId = longValue
                // Here id -1 sets status 2 and refreshes the activity. Any other id is recorded as
                // a success on retryBarrier.
                if (requestId == -1L) {
                    SessionRegistry.instance().reset()
                    MainActivity.clearPending()
                    activity.setStatus(2)
                    activity.handler.post(MainTask(activity, 0))
                    activity.refresh()
                } else {
                    val outcome = activity.retryBarrier.record(requestId, true)
                    activity.handler.post(RetryOutcomeTask(this, requestId, outcome, 1))
                }
            }
        }
    }
}
