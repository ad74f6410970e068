/*
 * Handles service command broadcasts chosen by the integer "key" extra, and for key 6 it starts a
 * connectivity probe against the running core. Nothing happens unless CoreLifecycle.serviceRef
 * still holds a service. Keys 4 and 5 hand work to daemon threads, while key 6 runs here. It
 * claims CoreLifecycle.pendingStop with a new OnceRunner under CoreLifecycle.lock, gathers metrics
 * outside the lock, then takes the lock again to start the probe through ProxyProbe with a
 * PingRunner callback. The runner's readyLatch is counted down once the probe is started or
 * abandoned, and failures go out as activity code 62.
 */
package app.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import app.callbacks.ProxyProbe
import app.callbacks.VpnAnalytics
import app.halo.HaloBroadcaster
import app.halo.PortParser
import app.ixsatec.NativeDiagnostics
import app.ixsatec.SessionManager2
import app.proxy.ProxyProfile
import app.telemetry.Telemetry
import app.vpn.VpnServiceBase
import com.fenrivel.haloswan.ui.model.HaloServer
import com.fenrivel.haloswan.vpn.observability.VpnConnectionObservability
import com.belvetec.ang.service.V2RayVpnService

/**
 * يستقبل أوامر الخدمة عبر المفتاح "key" وأحداث تشغيل الشاشة وإطفائها.
 */
class ProbeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // The service is held weakly; once it is gone every broadcast is dropped, screen events
        // included.
        val service = CoreLifecycle.serviceRef?.get() ?: return
        if (intent == null) return

        // A missing key reads as 0, which matches no branch.
        when (intent.getIntExtra("key", 0)) {
            1 -> {
                if (CoreLifecycle.isCoreRunning()) {
                    // Code 11 means the core is running and 12 means it is not; both carry the
                    // active server and a connection id of -1.
                    HaloBroadcaster.sendActivity(service as V2RayVpnService, 11, CoreLifecycle.activeServer, "", -1L)
                } else {
                    HaloBroadcaster.sendActivity(service as V2RayVpnService, 12, CoreLifecycle.activeServer, "", -1L)
                }
            }

            4 -> {
                // A missing id stays -1, and an extra that is not a HaloServer becomes null
                // through as?; both reach DispatchTask unchanged.
                val connectionId = intent.getLongExtra("connection_id", -1L)
                val server = intent.getSerializableExtra("halo_server") as? HaloServer
                Thread(DispatchTask(connectionId, server, service, 0)).apply {
                    isDaemon = true
                }.start()
            }

            5 -> {
                // The snapshot is taken on the receiver thread, so the stop task works from the
                // state at broadcast time.
                val snapshot = CoreLifecycle.currentState()
                Thread(ServiceStopTask(1, snapshot, service as VpnServiceBase)).apply {
                    isDaemon = true
                }.start()
            }

            6 -> handleProbeFailed(intent)
        }

        // أحداث الشاشة لا تحتاج إلى أي معالجة هنا.
        when (intent.action) {
            Intent.ACTION_SCREEN_ON -> Unit
            Intent.ACTION_SCREEN_OFF -> Unit
        }
    }

    private fun handleProbeFailed(intent: Intent) {
        val connectionId = intent.getLongExtra("connection_id", -1L)
        val server = intent.getSerializableExtra("halo_server") as? HaloServer
        val probeGeneration = intent.getLongExtra("probe_generation", -1L)
        val probeDeadline = intent.getLongExtra("probe_deadline_elapsed_realtime", -1L)
        CoreLifecycle.isCoreRunning()
        // The counter advances even when the method returns early below, so every key-6 broadcast
        // uses up a sequence number.
        val sequenceId = CoreLifecycle.sequenceCounter.incrementAndGet()

        val controller = CoreLifecycle.serviceRef?.get() ?: return
        val service = controller as V2RayVpnService
        val now = SystemClock.elapsedRealtime()
        var deadline = -1L
        // A deadline of zero or less stays -1, which later selects the immediate-failure path.
        if (probeDeadline > 0L) {
            deadline = probeDeadline
        }

        val lock = CoreLifecycle.lock
        // The checks and the claim of pendingStop share one lock, so two broadcasts cannot both
        // start a probe.
        val (state, pending, pendingRef) = synchronized(lock) {
            val slot = CoreLifecycle.pendingStop
            val busy = slot.get() != null
            // This returns from handleProbeFailed itself. A probe that already holds the slot
            // wins, and nothing is claimed.
            if (busy || !CoreLifecycle.isCoreRunning()) return
            val current = CoreLifecycle.currentState()
            // A reply whose connection id, probe generation or server no longer matches the live
            // connection is discarded.
            if (current.connectionId < 0L || current.server == null ||
                !CoreLifecycle.connectionState.matchesReply(connectionId, probeGeneration, server)
            ) {
                return
            }
            CoreLifecycle.takePendingStop("probe_superseded")
            // currentSequence marks this claim as the newest, so isCurrent rejects it later if
            // another broadcast supersedes it.
            val probe = OnceRunner(sequenceId, current.connectionId, probeGeneration)
            val ref = CoreLifecycle.pendingStop
            ref.set(probe)
            CoreLifecycle.currentSequence = sequenceId
            Triple(current, probe, ref)
        }

        val activeConnectionId = state.connectionId
        val activeServer = state.server ?: return

        // With no deadline, no probe is started. Waiters on readyLatch are released, and the claim
        // is cleared before the failure is reported.
        if (deadline <= 0L) {
            pending.initialized = true
            pending.readyLatch.countDown()
            // انتظار حتى يُزال المسبار المعلّق أو يحلّ غيره محله.
            while (!pendingRef.compareAndSet(pending, null) && pendingRef.get() === pending) {
            }
            // Reached once the slot no longer holds this runner, whether it was cleared here or
            // replaced by a newer claim.
            HaloBroadcaster.sendFromVpnService(service, 62, activeServer, "probe_failed", activeConnectionId, probeGeneration)
            return
        }

        VpnAnalytics.logEventWithDomain(Bundle(), "vpn_ping_final")
        val attempt = SessionManager2.bySequence(activeConnectionId)
        val store = Telemetry.TELEMETRY
        // The summary is read before the lock is taken again, so the Telemetry monitor is never
        // held together with CoreLifecycle.lock here.
        val metrics = synchronized(store) {
            VpnConnectionObservability.toServerSummary(store.resolveSummary(activeConnectionId))
        }
        val serverKey = ProxyProbe.resolveProtocol(activeServer)
        // With no active profile, an unknown profile is built from the protocol normalized from
        // the server key.
        val config = CoreLifecycle.activeProfile
            ?: ProxyProfile.unknownProfile(ProxyProfile.normalizeProtocol(serverKey))

        synchronized(lock) {
            // Between the two locked sections another broadcast may have destroyed or superseded
            // this probe; then it only releases waiters.
            if (pending.destroyed.get() || !CoreLifecycle.isCurrent(sequenceId, activeConnectionId)) {
                pending.initialized = true
                pending.readyLatch.countDown()
                return
            }

            synchronized(NativeDiagnostics::class.java) {
                NativeDiagnostics.coreStage = "probe_requested"
                NativeDiagnostics.recordState(activeConnectionId, "core_probe_requested")
            }

            val handle = try {
                // 10808 is passed to PortParser as the default, together with the stored
                // pref_socks_port value.
                val socksPort = PortParser.parsePortOrDefault(
                    Integer.parseInt("10808"),
                    AppStorage.getStorage().decodeString("pref_socks_port")
                )
                val callback = PingRunner(
                    metrics, pending, sequenceId, activeConnectionId, activeServer,
                    probeGeneration, attempt, service, now, serverKey, config
                )
                ProxyProbe.startProbe(socksPort, deadline, callback)
            } catch (e: RuntimeException) {
                null
            }

            if (handle != null) {
                pending.pendingJob = handle
                pending.readyLatch.countDown()
                // If the runner was destroyed while the probe was starting, the job is ended as
                // incomplete straight away.
                if (pending.destroyed.get()) {
                    handle.finishIncomplete()
                }
                return
            }

            // تعذّر بدء المسبار: تنظيف الحالة ثم الإبلاغ عن الفشل مرة واحدة فقط.
            val ref = CoreLifecycle.pendingStop
            while (!ref.compareAndSet(pending, null) && ref.get() === pending) {
            }
            pending.initialized = true
            pending.readyLatch.countDown()
            pending.release()
            NativeDiagnostics.coreProbeResult(activeConnectionId, false)
            if (!pending.destroyed.get()) {
                if (CoreLifecycle.isCurrent(sequenceId, activeConnectionId) &&
                    pending.started.compareAndSet(false, true)
                ) {
                    val failure = CoreLifecycle.buildStartFailure(activeConnectionId, activeServer, "PROBE_START_FAILED", false)
                    CoreLifecycle.reportConnectionEvent(activeConnectionId, "probe", failure.type)
                    val code = failure.type
                    HaloBroadcaster.sendFromVpnService(service, 62, activeServer, code, activeConnectionId, probeGeneration)
                }
            }
        }
    }
}
