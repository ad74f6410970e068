/*
 * Tracks one connection probe, made of an HTTPS request, an HTTP request and a socket connect, and
 * turns its outcome into a single OfferStateStore. Requests register themselves through setCall
 * and clearCall, report through onRequestResult, and a deadline or an early stop ends the attempt
 * through onDeadline or finishIncomplete. Both of those take the resultState lock, fill any
 * missing result with an INCOMPLETE failure and set b, so at most one of them builds a result.
 * They then cancel outstanding work, count the shared latch down and pass the result to
 * dispatchResult. dispatchResult hands it to the runner and, under CoreLifecycle.lock, logs and
 * reports the outcome.
 */
package app.callbacks

import android.os.SystemClock
import androidx.appcompat.widget.y_2
import app.billing.ClockSource
import app.core.CoreLifecycle
import app.core.PingRunner
import app.ixsatec.NativeDiagnostics
import app.ixsatec.SessionManager2
import app.offer.state.OfferStateStore
import app.probe.CancellableSocketFactory
import app.halo.HaloBroadcaster
import app.telemetry.Telemetry
import com.google.android.material.internal.a_2
import com.fenrivel.haloswan.vpn.compat.XrayRuntimeProfile.Mode
import com.fenrivel.haloswan.vpn.observability.VpnConnectionObservability
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import org.strongswan.android.logic.VpnStateService

class ConnectionAttempt(
    private val runner: PingRunner?,
    @JvmField val timeoutMillis: Long,
    @JvmField val scheduler: ClockSource,
    @JvmField val executor: ScheduledExecutorService,
) {
    /**
     * Guarded by its own monitor, unlike the call fields, which are guarded by the attempt itself.
     */
    @JvmField val resultState = a_2().apply { e = "none" }
    // Counted down once by the probe task and once by each of the two requests.
    @JvmField val latchPair = Pair(CountDownLatch(3), AtomicBoolean(false))
    @JvmField val resultMapper = y_2()

    @Volatile private var httpsCall: Call? = null
    @Volatile private var httpCall: Call? = null
    /**
     * Volatile so that cancelConnect on another thread sees the factory assigned last.
     */
    @Volatile @JvmField var connectCall: CancellableSocketFactory? = null
    @Volatile @JvmField var timeoutFuture: ScheduledFuture<*>? = null
    /**
     * Read and written only under synchronized(this), so exactly one of finishIncomplete and
     * onDeadline sees false and releases the latch.
     */
    @JvmField var finished = false

    companion object {
        @JvmStatic
        fun setCall(attempt: ConnectionAttempt, key: String, call: Call) {
            val shouldCancel = synchronized(attempt) {
                if (("https" == key)) attempt.httpsCall = call else attempt.httpCall = call
                // g() is evaluated under the same lock as the store, so the cancel decision
                // matches the call just recorded.
                attempt.resultState.g()
            }
            // Cancelled after the lock is released, so the call's cancellation work never runs
            // while the attempt is locked.
            if (shouldCancel) call.cancel()
        }

        @JvmStatic
        fun clearCall(attempt: ConnectionAttempt, key: String, call: Call?) {
            if (call == null) return
            synchronized(attempt) {
                // The identity check stops a finished request from clearing a newer call stored
                // under the same key; unknown keys clear nothing.
                if (("https" == key) && attempt.httpsCall === call) attempt.httpsCall = null
                else if (("http" == key) && attempt.httpCall === call) attempt.httpCall = null
            }
        }
    }

    fun cancelConnect() {
        connectCall?.cancelAll()
    }

    /**
     * The AtomicBoolean makes the double count-down happen at most once, so the latch of 3 drops
     * to 1 and never lower from here, however many callers arrive.
     */
    fun releaseLatch() {
        val countDownLatch = latchPair.first
        if (latchPair.second.compareAndSet(false, true)) {
            countDownLatch.countDown()
            countDownLatch.countDown()
        }
    }

    /**
     * Ends the attempt early with the outcome "incomplete"; if b is already set, it still cancels
     * and releases but dispatches nothing.
     */
    fun finishIncomplete() {
        val result = synchronized(resultState) {
            if (resultState.b) {
                Pair(false, null)
            } else {
                val failure = ProbeResult.failure("INCOMPLETE", "")
                if (resultState.c == null) resultState.c = failure
                if (resultState.d == null) resultState.d = failure
                resultState.b = true
                Pair(
                    false,
                    OfferStateStore(
                        (resultState.e) as String,
                        (resultState.c) as ProbeResult,
                        (resultState.d) as ProbeResult,
                        "incomplete",
                    )
                )
            }
        }
        // The fields are copied to locals because setCall and clearCall may change them
        // concurrently.
        val httpsReq = httpsCall
        val httpReq = httpCall
        httpsReq?.cancel()
        httpReq?.cancel()
        cancelConnect()
        val wasFinished = synchronized(this) {
            val f = finished
            if (!f) finished = true
            f
        }
        if (!wasFinished) releaseLatch()
        (result.second as OfferStateStore?)?.let { dispatchResult(it) }
    }

    /**
     * Cancelling the timeout with false lets a timeout task that is already running finish without
     * interruption.
     */
    fun dispatchResult(result: OfferStateStore) {
        timeoutFuture?.cancel(false)
        val runner = runner
        // With no runner, only the timeout is cancelled and nothing is logged or reported.
        if (runner != null) {
            // Runtime failures while handing over the mapped result are ignored.
            try {
                runner.probeTargets(resultMapper.c(result))
            } catch (e: RuntimeException) {
            }
            val has = runner
            synchronized(CoreLifecycle.lock) {
                with(has) {
                    this.state.runPendingAction()
                    // The flag marks success; only a successful result finishes the ping named by
                    // result.first.
                    if (result.flag) {
                        finishPing((result.first) as String)
                    }
                    SystemClock.elapsedRealtime()
                    val nextConnectionId2 = CoreLifecycle.nextConnectionId
                    val currentConnection = CoreLifecycle.isCurrent(startMillis, timeoutMillis)
                    val nextConnectionId3 = CoreLifecycle.nextConnectionId
                    CoreLifecycle.isCoreRunning()
                    val coreStatus = (result.second as ProbeResult).status
                    val targetStatus = (result.third as ProbeResult).status
                    // stopRequested flips once, so only the first dispatch for this state logs and
                    // reports, even if several results arrive.
                    if ((currentConnection || this.state.destroyed.get()) && this.state.stopRequested.compareAndSet(false, true)) {
                        if (currentConnection) {
                            NativeDiagnostics.coreProbeResult(timeoutMillis, result.flag)
                        }
                        // Clear the pending stop only while it still refers to this state.
                        while (!CoreLifecycle.pendingStop.compareAndSet(this.state, null) && CoreLifecycle.pendingStop.get() === this.state) {
                        }
                        // For example, flag true gives CONNECTED; fourth "incomplete" gives
                        // INCOMPLETE; fourth "deadline" gives CONNECT_FAILED.
                        val finalStatus =
                            if (result.flag) "CONNECTED" else if ((result.fourth as String) == "incomplete") "INCOMPLETE" else"CONNECT_FAILED"
                        val telemetry = Telemetry.TELEMETRY
                        val ticketStatus = synchronized(telemetry) { VpnConnectionObservability.toServerSummary(telemetry.resolveSummary(timeoutMillis)) }
                        // The telemetry summary is used only when both id and name match
                        // sessionId; otherwise sessionId is logged.
                        val currentServer = if (ticketStatus.id == sessionId.id && ticketStatus.name == sessionId.name) ticketStatus else sessionId
                        val vpnStateFlag = (listener.mode as Mode).value
                        val ticketStatus2 = listener.security
                        val ticketStatus3 = listener.flow
                        VpnAnalytics.logCoreProbe(
                            currentServer,
                            tunnel,
                            tag,
                            vpnStateFlag,
                            ticketStatus2,
                            ticketStatus3,
                            finalStatus,
                            (result.first) as String,
                            (result.second as ProbeResult).success,
                            (result.second as ProbeResult).latencyMs,
                            (result.second as ProbeResult).status,
                            (result.second as ProbeResult).detail,
                            (result.third as ProbeResult).success,
                            (result.third as ProbeResult).latencyMs,
                            (result.third as ProbeResult).status,
                            VpnStateService.retryCount.get(),
                        )
                        // Failure reporting needs an unsuccessful result on a live state, and
                        // started flips only once, so it runs at most once per state.
                        if (!result.flag && !this.state.destroyed.get() && this.state.started.compareAndSet(false, true)) {
                            val sinkStr = result.fourth
                            // An "incomplete" result is never a timeout. A "deadline" result is
                            // one, and so is any other result where either status is INCOMPLETE.
                            val isDeadlineFailure = !result.flag && sinkStr != "incomplete" && 
                                (sinkStr == "deadline" || 
                                 (result.second as ProbeResult).status == "INCOMPLETE" || 
                                 (result.third as ProbeResult).status == "INCOMPLETE")
                            // For example, fourth "deadline" gives stage and status
                            // "connect_timeout"; otherwise the core status is classified by
                            // buildStartFailure.
                            val failureStatus = if (isDeadlineFailure) "connect_timeout" else (result.second as ProbeResult).status
                            val failureStage = if (isDeadlineFailure) "connect_timeout" else CoreLifecycle.buildStartFailure(timeoutMillis, server, failureStatus, false).type
                            val failureTag = (result.second as ProbeResult).detail
                            val activeTunnel = SessionManager2.CURRENT
                            // Only a detail of "e1_" followed by exactly 24 lowercase hex
                            // characters is copied into the tunnel label.
                            if (tunnel != null && failureTag != null && failureTag.matches("e1_[0-9a-f]{24}".toRegex())) {
                                tunnel.label.set(failureTag)
                            }
                            telemetry.onCoreLogMessage(timeoutMillis, failureStatus)
                            val nextConnectionId = CoreLifecycle.nextConnectionId
                            CoreLifecycle.reportConnectionEvent(timeoutMillis, "probe", failureStage)
                            HaloBroadcaster.sendFromVpnService(
                                vpnService,
                                62,
                                server,
                                failureStage,
                                timeoutMillis,
                                sequence,
                            )
                        }
                    }
                }
            }
        }
    }

    fun onRequestResult(key: String, result: ProbeResult) {
        // timeoutMillis is compared with elapsedRealtime, so it acts as an absolute deadline: for
        // timeoutMillis 5000 and a clock at 5200, remaining is -200 and the deadline path runs.
        val remaining = timeoutMillis - SystemClock.elapsedRealtime()
        if (maxOf(0L, remaining) <= 0L) {
            onDeadline()
            return
        }
        val result2 = synchronized(resultState) {
            // Any key other than "https" is recorded as "http".
            if (("https" == key)) resultState.k("https", result) else resultState.k("http", result)
        }
        if (result2.first) {
            // finishPing receives the caller's original key, not the normalised one.
            runner?.finishPing(key)
        }
        (result2.second as OfferStateStore?)?.let { dispatchResult(it) }
    }

    /**
     * Like finishIncomplete but tagged "deadline"; when b is already set it returns at once,
     * without cancelling or touching the latch.
     */
    fun onDeadline() {
        val result = synchronized(resultState) {
            if (resultState.b) {
                Pair(false, null)
            } else {
                val failure = ProbeResult.failure("INCOMPLETE", "")
                if (resultState.c == null) resultState.c = failure
                if (resultState.d == null) resultState.d = failure
                resultState.b = true
                Pair(
                    false,
                    OfferStateStore(
                        (resultState.e) as String,
                        (resultState.c) as ProbeResult,
                        (resultState.d) as ProbeResult,
                        "deadline",
                    )
                )
            }
        }
        if (result.second == null) {
            return
        }
        val httpsReq = httpsCall
        val httpReq = httpCall
        httpsReq?.cancel()
        httpReq?.cancel()
        cancelConnect()
        val wasFinished = synchronized(this) {
            val f = finished
            if (!f) finished = true
            f
        }
        if (!wasFinished) releaseLatch()
        dispatchResult(result.second as OfferStateStore)
    }
}
