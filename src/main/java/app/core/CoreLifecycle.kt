/*
 * Runs one native proxy core inside a VPN service: it starts the service, launches the core loop,
 * and plans, runs and reports core stops. Ownership of the running core lives in connectionState,
 * which holds a connection id, a probe generation, a per-claim tag and a server copy. bindingState
 * records which service and server made the last claim. claimStart fills both, and
 * releaseConnection and stopCore clear them. A stop goes through planStop, which either answers at
 * once or creates a StopFuture kept in currentStopTask; scheduleStop then hands it to a daemon
 * thread, and stopCurrent, waitForStop and requestStop wait on or subscribe to that task. Most
 * state is guarded by lock, and connectionState, bindingState, stopSignal, probe flags and each
 * task also serve as monitors, entered here while lock is held and not the other way round.
 */
package app.core

import app.glue.SwitchCallbacks
import app.glue.TaskRunnable
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.content.ContextCompat
import app.vpn.VpnServiceBase
import com.google.gson.JsonObject
import com.fenrivel.haloswan.R
import com.fenrivel.haloswan.SwanApplication
import com.fenrivel.haloswan.ui.model.HaloServer
import com.belvetec.ang.dto.ConfigResult
import com.belvetec.ang.handler.VpnCoreStopTask
import com.belvetec.ang.service.V2RayVpnService
import app.matcher.ServerMatcher
import app.halo.HaloBroadcaster
import app.halo.PortParser
import java.lang.ref.SoftReference
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import app.callbacks.VpnAnalytics
import app.callbacks.VpnUtils
import libv2ray.CoreController
import libv2ray.Libv2ray
import app.authflow.AuthInfo
import app.billing2.OfferHelper
import org.strongswan.android.logic.VpnStateService
import app.proxy.ProxyProfile
import app.telemetry.Telemetry
import com.google.gson.JsonParser
import app.codec2.TypedSupplier
import app.teltetor.CountryRules
import app.ixsatec.ErrorClassifier
import app.ixsatec.NativeDiagnostics
import app.ixsatec.SessionManager2

object CoreLifecycle {

    /**
     * Fallback connection ids, used only when SessionManager2.start throws in startVpnService;
     * incrementAndGet makes the first fallback id 4_000_000_001.
     */
    @JvmField val nextConnectionId = AtomicLong(4_000_000_000L)
    /**
     * Source of probe generations for startVpnService callers that pass a negative generation; the
     * first one issued is 1.
     */
    @JvmField val nextProbeGeneration = AtomicLong(0L)

    /**
     * Compared in matchesFastCurrentConnection; planStop resets it to -1 both when it reports the
     * core already stopped and when it launches a stop, which makes that fast check fail from then
     * on.
     */
    @Volatile @JvmField var lastStartedId = -1L
    /**
     * Set by startVpnService to the id of the attempt just before the service intent is sent.
     */
    @Volatile @JvmField var activeConnectionId = -1L
    /**
     * Description of the outbound from the generated config; startCoreLoop sets it, and every
     * start failure path and a successful stopCore set it back to null.
     */
    @Volatile @JvmField var activeProfile: ProxyProfile? = null
    @JvmField val sequenceCounter = AtomicLong(0L)

    /**
     * Records the service (message), connection id (timestamp) and server copy (reason) of the
     * last claimed start; resolveState and isOwnedBy fall back to it once connectionState no
     * longer names an owner.
     */
    @JvmField val bindingState = FeedbackState()
    /**
     * Live ownership: sentTime is the connection id, expectedNonce the probe generation, replyTime
     * the claim tag taken from nonce, plus a server copy; -1 and null mean no owner, and finished
     * means a stop has claimed it.
     */
    @JvmField val connectionState = PingState()

    /**
     * Set to now plus 5000 ms when planStop launches a stop and to now plus 500 ms after stopCore
     * confirms one.
     */
    @Volatile @JvmField var stopDeadlineMillis: Long = 0L
    /**
     * Created lazily under bindLock on the first startCoreLoop and reused afterwards;
     * isCoreRunning reads its isRunning flag.
     */
    @Volatile @JvmField var coreController: CoreController? = null

    /**
     * Its target holds the pending stop handle that planStop moved out of pendingStop;
     * awaitPendingStop waits on it, and planStop refuses new stops with FAILED while a target is
     * held and another handle is pending.
     */
    @JvmField val stopSignal = OfferHelper(1, false)

    init {
        Handler(Looper.getMainLooper())
        AtomicReference<Any?>(null)
    }

    /**
     * Server of the latest startCoreLoop attempt; failure reports after the claim read it instead
     * of the local copy.
     */
    @JvmField var activeServer: HaloServer? = null
    /**
     * Main monitor for ownership changes; every planStop call in this object is made while holding
     * it.
     */
    @JvmField val lock = Any()

    /**
     * One-shot stop handle, taken at most once by takePendingStop through getAndSet.
     */
    @JvmField val pendingStop = AtomicReference<OnceRunner?>(null)
    /**
     * Registered once per start in startCoreLoop for the service action and the screen on, screen
     * off and user present broadcasts; receiverRegistered keeps register and unregister paired.
     */
    @JvmField val stopReceiver = ProbeReceiver()
    @JvmField val receiverRegistered = AtomicBoolean(false)
    /**
     * Serializes PortParser preparation and the one-time creation of coreController.
     */
    @JvmField val bindLock = Any()
    /**
     * Soft reference to the running service; the ownership checks compare its referent by identity
     * with the caller's service.
     */
    @JvmField var serviceRef: SoftReference<VpnServiceBase>? = null
    /**
     * True from the moment planStop claims a stop until stopCore runs; while set, startCoreLoop
     * refuses to start a new core.
     */
    @Volatile @JvmField var stopInProgress: Boolean = false

    /**
     * The sequence of the tunnel probe in progress (ProbeReceiver draws them from
     * [sequenceCounter]); -1 before the first.
     */
    @Volatile @JvmField var currentSequence = -1L

    /**
     * The stop in flight. planStop joins it when its connectionId equals the current claim tag,
     * claimStart clears it, and completeStop clears it unless the result was FAILED.
     */
    @JvmField var currentStopTask: StopFuture? = null

    /**
     * Stops the active connection on user request and marks its session as torn down.
     */
    @JvmStatic
    fun stopByUser(context: Context) {
        context.getString(R.string.toast_services_stop)

        // resolveState falls back to bindingState, so a connection that was just stopped can still
        // be named here.
        val state = resolveState()
        val connectionId = state.connectionId
        val connection = SessionManager2.bySequence(connectionId)
        if (SessionManager2.isActive(connection) && connection != null) {
            // The same tornDown flag is set by reportConnectionEvent, so only the first of the two
            // reports a teardown for a session.
            if (connection.tornDown.compareAndSet(false, true)) {
                Telemetry.TELEMETRY.onConnectError(
                    connection.generation,
                    null,
                    AuthInfo("teardown", "user_cancelled", "user_intent", 1),
                    false,
                )
            }
        }

        // Sent whether or not a session was found; connectionId may be -1 when no owner is known.
        HaloBroadcaster.sendServiceAction(context, state.server, connectionId)
    }

    @JvmStatic
    fun matchesFastCurrentConnection(connectionId: Long, probeGeneration: Long): Boolean {
        // Succeeds only when all three id records agree with the caller, the probe generation
        // matches and the core reports running; after planStop resets lastStartedId to -1, it
        // returns false.
        val current = currentState()
        return connectionId == lastStartedId &&
            connectionId == activeConnectionId &&
            connectionId == current.connectionId &&
            probeGeneration == current.probeGeneration &&
            isCoreRunning()
    }

    @JvmStatic
    fun runIfOwned(
        connectionId: Long,
        server: HaloServer?,
        service: VpnServiceBase?,
        action: () -> Unit,
    ): Boolean {
        // Owned means the caller's service is the one in serviceRef and either connectionState
        // still matches or, per isOwnedBy, the service holds a stopped but unreleased core for
        // that target.
        val owned = synchronized(lock) {
            serviceRef?.get() === service &&
                (connectionState.matches(connectionId, server) ||
                    isOwnedBy(connectionId, server, service as V2RayVpnService?))
        }
        if (!owned) {
            return false
        }
        // The action runs after lock has been released.
        action()
        return true
    }

    /**
     * Blocks until the cached native stop callback has been released.
     */
    @JvmStatic
    fun awaitPendingStop() {
        // The target is read under the stopSignal monitor; waiting happens only if a handle was
        // handed over by planStop.
        val pending = synchronized(stopSignal) {
            stopSignal.target as OnceRunner?
        }
        if (pending != null) {
            val condition = SwitchCallbacks(2)
            // Thread.interrupted clears the flag so the wait cannot fail at once; interrupts seen
            // during the loop are collected and restored in finally.
            var interrupted = Thread.interrupted()
            try {
                // Waits in 2000 ms slices until awaitResult reports completion, with no overall
                // limit.
                while (!stopSignal.awaitResult(condition, 2000L)) {
                    interrupted = interrupted or Thread.interrupted()
                }
            } finally {
                if (interrupted) {
                    Thread.currentThread().interrupt()
                }
            }
        }
    }

    /**
     * Stops the current core and waits up to three seconds for the result.
     */
    @JvmStatic
    fun stopCurrent(): Boolean {
        // No probe generation is passed, so planStop skips its generation check.
        val request = synchronized(lock) {
            val state = currentState()
            planStop(false, currentService(), state.connectionId, state.server, null)
        }
        scheduleStop(request)
        val task = request.task
        var result: VpnCoreStopTask.Result?
        if (task != null) {
            try {
                // Bounded wait: if 3000 ms pass first, task.result can still be STOPPING and this
                // call returns false even though the stop may finish later.
                task.latch.await(3000L, TimeUnit.MILLISECONDS)
            } catch (interrupted: InterruptedException) {
                Thread.currentThread().interrupt()
            }
            result = synchronized(task) { task.result }
            // A null task result falls back to the answer planStop gave when it created the
            // request.
            if (result == null) {
                result = request.result
            }
        } else {
            result = request.result
        }
        return result == VpnCoreStopTask.Result.STOPPED
    }

    /**
     * True while sequenceId is the probe in progress and connectionId the current connection: a
     * probe result for anything older is stale.
     */
    @JvmStatic
    fun isCurrent(sequenceId: Long, connectionId: Long): Boolean =
        sequenceId == currentSequence && connectionId >= 0L && currentState().connectionId == connectionId

    /**
     * Loads the core library (its class initializer loads the native part), so that a stop can
     * reach the controller.
     */
    @JvmStatic
    fun ensureLoaded() {
        Class.forName("libv2ray.Libv2ray")
    }

    @JvmStatic
    fun currentState(): CoreOwner = connectionState.snapshot().let {
        CoreOwner(it.sentTime, it.expectedNonce, it.server)
    }

    @JvmStatic
    fun resolveState(): CoreOwner = synchronized(lock) {
        val current = currentState()
        // A live owner wins; only without one is bindingState consulted.
        if (current.connectionId >= 0L) {
            return@synchronized current
        }
        val snapshot = bindingState
        val service = serviceRef?.get() as V2RayVpnService?
        synchronized(snapshot) {
            // bindingState answers only if its submitted flag is set, which stopCore sets after a
            // confirmed stop, and its service is the current one; it then yields the last
            // connection id with generation -1.
            if (snapshot.submitted && service != null && service === snapshot.message) {
                CoreOwner(snapshot.timestamp, -1L, (snapshot.reason as HaloServer).copy())
            } else {
                CoreOwner(-1L, -1L, null)
            }
        }
    }

    @JvmStatic
    fun completeStop(
        expected: CoreStopRequest,
        task: StopFuture,
        owner: CoreOwner,
        killProcess: Boolean,
    ) {
        // Starts as FAILED so any exception before the locked block leaves that result on the
        // task.
        var result = VpnCoreStopTask.Result.FAILED
        var completedFromMissingProcess = false
        try {
            result = synchronized(lock) {
                val runtime = connectionState.snapshot()
                // The stop is stale if a newer task replaced it, a new claim changed the tag,
                // another service owns it, or the owner no longer matches connectionState.
                if (
                    currentStopTask !== task ||
                    task.connectionId != runtime.replyTime ||
                    task.owner !== expected.service ||
                    !connectionState.matches(owner.connectionId, owner.server)
                ) {
                    return@synchronized VpnCoreStopTask.Result.STALE
                }
                val stopped = stopCore(owner, killProcess, expected.service, task.isRunning())
                if (stopped) VpnCoreStopTask.Result.STOPPED else VpnCoreStopTask.Result.FAILED
            }
            // Only a STOPPED result is reported to NativeDiagnostics as true.
            completedFromMissingProcess = result == VpnCoreStopTask.Result.STOPPED
        } catch (e: Exception) {
            Log.e("com.fenrivel.haloswan", "Failed to finalize Core stop", e)
        } finally {
            try {
                NativeDiagnostics.coreStopResult(owner.connectionId, completedFromMissingProcess)
            } catch (ignored: Throwable) {}
            // Runs on every path, so waiters on the task's latch are always released, even after
            // an exception.
            task.complete(result)
            synchronized(lock) {
                // A FAILED task stays current, so later planStop calls for the same tag join it
                // and get FAILED until claimStart clears it.
                if (currentStopTask === task && result != VpnCoreStopTask.Result.FAILED) {
                    currentStopTask = null
                }
            }
        }
    }

    @JvmStatic
    fun snapshotState(): ActiveCoreOwnerSnapshot =
        synchronized(lock) {
            // All four values are read under lock, so the snapshot reflects a single ownership
            // state.
            val state = currentState()
            ActiveCoreOwnerSnapshot(
                state.connectionId,
                state.probeGeneration,
                state.server?.copy(),
                isCoreRunning(),
            )
        }

    @JvmStatic
    fun currentService(): V2RayVpnService? = serviceRef?.get() as V2RayVpnService?

    /**
     * True when the service still owns a finished, not-running core for this connection.
     */
    @JvmStatic
    fun isOwnedBy(connectionId: Long, server: HaloServer?, service: V2RayVpnService?): Boolean {
        var owned = false
        synchronized(lock) {
            // Checked only while connectionState.isPending(), the same condition startCoreLoop
            // requires before it starts.
            if (connectionState.isPending()) {
                val current = serviceRef?.get() as V2RayVpnService?
                if (current === service) {
                    val running = isCoreRunning()
                    val finished = synchronized(connectionState) { connectionState.finished }
                    val matched = synchronized(bindingState) {
                        // Requires a stopped core, no stop currently claimed, a submitted
                        // bindingState from this same service, and the same target per
                        // ServerMatcher.
                        !running && !finished && bindingState.submitted &&
                            service === bindingState.message &&
                            ServerMatcher.isSameTarget(connectionId, bindingState.timestamp, server, bindingState.reason as HaloServer?)
                    }
                    if (matched) {
                        owned = true
                    }
                }
            }
        }
        return owned
    }

    /**
     * Plans a core stop for the given owner and, if ownership is claimed,
     * creates the stop task that [scheduleStop] runs.
     */
    @JvmStatic
    fun planStop(
        allowMissingProcess: Boolean,
        service: Service?,
        connectionId: Long,
        server: HaloServer?,
        probeGeneration: Long?,
    ): CoreStopRequest {
        // A caller holding a replaced service gets STALE; a null service skips this check.
        if (service != null && (serviceRef?.get() as V2RayVpnService?) !== service) {
            return CoreStopRequest(VpnCoreStopTask.Result.STALE)
        }
        val runtime = connectionState.snapshot()
        // Only waitForStop passes a generation, namely the claim tag recorded on the probe, so a
        // stop requested for an older claim is STALE.
        if (probeGeneration != null && runtime.replyTime != probeGeneration) {
            return CoreStopRequest(VpnCoreStopTask.Result.STALE)
        }
        // Nothing to stop: the pending handle is still run and released and lastStartedId is
        // cleared, and the result is STOPPED.
        if (connectionState.isPending() && !isCoreRunning()) {
            takePendingStop("core_already_stopped")
            lastStartedId = -1L
            return CoreStopRequest(VpnCoreStopTask.Result.STOPPED)
        }
        // The caller's id and server must match the live owner, or the request is STALE.
        if (!connectionState.matches(connectionId, server)) {
            return CoreStopRequest(VpnCoreStopTask.Result.STALE)
        }

        // Join a stop that is already running for this generation.
        currentStopTask?.let { task ->
            if (task.connectionId == runtime.replyTime) {
                synchronized(task) {
                    // OR-merged, so a joining caller can widen the permission to complete without
                    // a process but never narrow it.
                    task.allowMissingProcess = allowMissingProcess or task.allowMissingProcess
                }
                // The joiner gets the existing task and its current result, usually STOPPING, and
                // waits on the same latch.
                val result = synchronized(task) { task.result }
                return CoreStopRequest(result, task)
            }
        }

        // The owner combines the caller's connection id with the stored generation and server.
        val nextId = runtime.expectedNonce
        val ownedServer = runtime.server
        val owner = CoreOwner(connectionId, nextId, ownedServer)

        val tag = runtime.replyTime
        val notifyDelivered = synchronized(stopSignal) {
            stopSignal.target != null
        }
        if (notifyDelivered && pendingStop.get() != null) {
            return CoreStopRequest(VpnCoreStopTask.Result.FAILED)
        }

        // A stop needs a non-negative connection id and a stored server.
        if (connectionId < 0L || ownedServer == null) {
            return CoreStopRequest(VpnCoreStopTask.Result.FAILED)
        }

        val owned = synchronized(connectionState) {
            // Re-checks the tag under the monitor so a claimStart made since the snapshot makes
            // this attempt fail.
            if (connectionState.replyTime != tag) {
                return@synchronized false
            }
            synchronized(connectionState) {
                if (!connectionState.finished && connectionState.matches(connectionId, ownedServer)) {
                    // Setting finished claims the stop once per tag; it also blocks
                    // releaseConnection and claimStart until stopCore clears it.
                    connectionState.finished = true
                    true
                } else {
                    false
                }
            }
        }
        if (!owned) {
            return CoreStopRequest(VpnCoreStopTask.Result.FAILED)
        }

        stopInProgress = true
        stopDeadlineMillis = System.currentTimeMillis() + 5000L
        // Runs the pending handle now and keeps it in stopSignal, unless one is already there, so
        // awaitPendingStop can wait for its release.
        val pendingHandle = takePendingStop("core_stop")
        if (pendingHandle != null) {
            synchronized(stopSignal) {
                if (stopSignal.target == null) {
                    stopSignal.target = pendingHandle
                }
            }
        }
        lastStartedId = -1L
        // The task is keyed by the claim tag, which is how completeStop and later planStop calls
        // recognise it.
        val task = StopFuture(runtime.replyTime, service, allowMissingProcess)
        currentStopTask = task
        return CoreStopRequest(VpnCoreStopTask.Result.STOPPING, task, owner, service, true)
    }

    @JvmStatic
    fun scheduleStop(request: CoreStopRequest) {
        // Immediate or joined results carry no work to launch.
        if (!request.launch) {
            return
        }
        val task = request.task ?: return
        val owner = request.owner ?: return
        // Daemon thread, so a stop that hangs does not keep the process alive.
        val worker = Thread(TaskRunnable(owner, request, task, 1))
        worker.isDaemon = true
        worker.name = "V2RayCoreStop"
        try {
            worker.start()
        } catch (e: Exception) {
            Log.e("com.fenrivel.haloswan", "Failed to schedule Core stop", e)
            // If the thread cannot start, the stop completes inline with killProcess false, which
            // releases any waiters.
            completeStop(request, task, owner, false)
        }
    }

    @JvmStatic
    fun isCoreRunning(): Boolean =
        coreController?.isRunning == true

    @JvmStatic
    fun buildStartFailure(
        connectionId: Long,
        server: HaloServer?,
        errorMessage: String?,
        killProcess: Boolean,
    ): AuthInfo {
        // Uses the current protocol unless it is blank, otherwise the server's stored protocol.
        val protocol = server?.getCurrentProtocol()
            ?.takeUnless { it.isBlank() }
            ?: server?.serverProtocol
        val classification = ErrorClassifier.classify(protocol, errorMessage, killProcess)
        val type = classification.b
        val failure = AuthInfo(
            type.lowercase(),
            ErrorClassifier.category(type).lowercase(),
            if (classification.a) "" else ErrorClassifier.fingerprint(errorMessage),
            2,
        )
        // Telemetry errors are swallowed so reporting never replaces the failure being returned.
        try {
            Telemetry.TELEMETRY.onCoreError(connectionId, server, failure)
        } catch (ignored: Throwable) {}
        return failure
    }

    @JvmStatic
    fun markStartFailed(context: Context, server: HaloServer, connectionId: Long, errorText: String) {
        // Clears the running flag first, then records, reports the teardown under the "init" stage
        // and broadcasts code 32, the code every start failure in this object uses.
        VpnStateService.rayVpnServiceRunning.set(false)
        recordCoreEvent(connectionId, server, errorText)
        reportConnectionEvent(connectionId, "init", errorText)
        HaloBroadcaster.sendActivity(context, 32, server, errorText, connectionId)
    }

    @JvmStatic
    fun recordCoreEvent(
        cid: Long,
        server: HaloServer?,
        fp: String,
    ) {
        try {
            Telemetry.TELEMETRY.onRouteSkipped(cid, server, fp, "libxray")
        } catch (ignored: Throwable) {}
    }

    @JvmStatic
    fun reportServiceFailure(service: V2RayVpnService?, server: HaloServer, cid: Long, fp: String) {
        recordCoreEvent(cid, server, fp)
        reportConnectionEvent(cid, "init", fp)
        // Falls back to the application instance when no service is given; with neither, only
        // telemetry is recorded.
        val context: Context? = service ?: SwanApplication.getInstance()

        if (context == null) {
            return
        }
        HaloBroadcaster.sendActivity(context, 32, server, fp, cid)
    }

    /**
     * Starts V2RayVpnService for the server, reporting a start failure when the
     * service cannot be launched.
     */
    @JvmStatic
    fun startVpnService(context: Context, server: HaloServer, connectionId: Long, probeGeneration: Long) {
        val keepAlive = V2RayVpnService.keepAliveSwitch()
        val vpnActive = VpnStateService.rayVpnServiceRunning.get()
        // Already connected and not a keep-alive switch: nothing to start.
        if (isCoreRunning() && vpnActive && !keepAlive) {
            return
        }
        val applicationContext = context.applicationContext
        var attemptId = connectionId
        // Without an id, a new session supplies one; if that throws, VM errors and ThreadDeath
        // propagate and anything else falls back to nextConnectionId.
        if (attemptId < 0L) {
            attemptId = try {
                SessionManager2.start(applicationContext, server).generation
            } catch (e: Throwable) {
                if (e is VirtualMachineError) {
                    throw e
                }
                if (e is ThreadDeath) {
                    throw e
                }
                nextConnectionId.incrementAndGet()
            }
        }
        var generation = probeGeneration
        // A negative generation takes a fresh one, 1 for the first call.
        if (generation < 0L) {
            generation = nextProbeGeneration.incrementAndGet()
        }
        activeConnectionId = attemptId
        val intent = Intent(applicationContext, V2RayVpnService::class.java)
        intent.putExtra("halo_server", server)
        intent.putExtra("connection_id", attemptId)
        intent.putExtra("probe_generation", generation)
        if (keepAlive) {
            intent.putExtra("keep_alive_switch", true)
        }
        AppStorage.selectedServer = server
        VpnAnalytics.logEventWithDomain(Bundle(), "connect_v2ray")
        if (keepAlive) {
            // Keep-alive switches first try a plain startService; on failure a visible app retries
            // as a foreground service and a background app reports the failure.
            try {
                applicationContext.startService(intent)
            } catch (e: Exception) {
                if (!CountryRules.getInstance().appForeground.get()) {
                    markStartFailed(applicationContext, server, attemptId, "keepalive_start_service_failed_background")
                } else {
                    // The app is visible, so a foreground service start is still allowed.
                    val fallback = Intent(applicationContext, V2RayVpnService::class.java)
                    fallback.putExtra("halo_server", server)
                    if (attemptId >= 0L) {
                        fallback.putExtra("connection_id", attemptId)
                    }
                    if (generation >= 0L) {
                        fallback.putExtra("probe_generation", generation)
                    }
                    try {
                        ContextCompat.startForegroundService(applicationContext, fallback)
                    } catch (fallbackError: Exception) {
                        markStartFailed(applicationContext, server, attemptId, "keepalive_foreground_fallback_failed")
                    }
                }
            }
        } else {
            // Without keep-alive a foreground service is required, so a background app reports
            // "background_dead_service" and stops here.
            if (!CountryRules.getInstance().appForeground.get()) {
                markStartFailed(applicationContext, server, attemptId, "background_dead_service")
                return
            }
            try {
                ContextCompat.startForegroundService(applicationContext, intent)
            } catch (e: Exception) {
                markStartFailed(applicationContext, server, attemptId, "foreground_service_start_exception")
            }
        }
    }

    @JvmStatic
    fun startCoreLoop(
        fd: ParcelFileDescriptor?,
        serverParam: HaloServer?,
        connectionId: Long,
        probeGeneration: Long,
        probe: ProbeFlags,
    ): Boolean {
        if (probe.isCancelled() || serverParam == null) {
            return false
        }
        // Works on a copy so changes made later in this call do not touch the caller's server
        // object.
        val server = serverParam.copy()
        if (
            server == null ||
            connectionId < 0L
        ) {
            return false
        }
        // Give a stop in progress up to three seconds to finish.
        val waitStartedAt = System.currentTimeMillis()
        while (true) {
            val finished = synchronized(connectionState) { connectionState.finished }
            // planStop sets finished; this polls every 25 ms and gives up after 3000 ms, about 120
            // polls, then continues and leaves the decision to the check under lock.
            if (!finished || System.currentTimeMillis() - waitStartedAt >= 3000L) {
                break
            }
            try {
                Thread.sleep(25L)
            } catch (interrupted: InterruptedException) {
                // Restores the interrupt flag and abandons the start.
                Thread.currentThread().interrupt()
                return false
            }
        }
        // Empty current protocol falls back to VpnUtils' preferred protocol for the server.
        val protocol = server.getCurrentProtocol()
            ?.takeIf { it.isNotEmpty() }
            ?: VpnUtils.getPreferredProtocol(server)
        val service = currentService()
        if (service == null) {
            reportServiceFailure(null, server, connectionId, "service_unavailable")
            return false
        }

        synchronized(bindLock) {
            PortParser.INSTANCE.prepare(service)
            if (probe.isCancelled()) {
                return false
            }
            // The controller is created once; a creation error is logged and rethrown to the
            // caller instead of being returned as false.
            if (coreController == null) {
                val callbacks = TypedSupplier(2)
                val controller = try {
                    NativeDiagnostics.coreOpRequested("controller_create")
                    val created = Libv2ray.newCoreController(callbacks)
                    NativeDiagnostics.coreOpDone("controller_create", true)
                    created
                } catch (error: Exception) {
                    NativeDiagnostics.coreOpDone("controller_create", false)
                    Log.e("com.fenrivel.haloswan", "Failed to create core controller", error)
                    throw error
                }
                coreController = controller
            }
        }
        // Cancellation is re-checked between stages so a cancelled probe never reaches the native
        // start.
        if (probe.isCancelled()) {
            return false
        }

        NotificationHelper.showNotification(
            service,
            VpnStateService.State.CONNECTING,
            server.getShowName(),
            connectionId,
        )

        // Example: " WS " trims and lowercases to "ws"; a name outside this set is rejected as
        // "no_protocol".
        val protocolName = protocol?.trim()?.lowercase() ?: ""
        val valid = setOf("hysteria2", "tls", "reality", "ws", "grpc", "xhttp", "old")

        val credentialOk =
            when {
                protocolName !in valid -> {
                    "no_protocol"
                }
                else -> {
                    // "ws" and "old" accept the decryptPassword value when decryptPasswordXray is
                    // blank; the other protocols need decryptPasswordXray.
                    val plain = when (protocolName) {
                        "ws", "old" -> server.decryptPasswordXray?.takeIf { it.isNotBlank() }
                            ?: server.decryptPassword
                        else -> server.decryptPasswordXray
                    }
                    if (!plain.isNullOrBlank())
                        null
                    else
                        "credential_error"
                }
            }
        if (credentialOk != null) {
            val reason = credentialOk
            recordCoreEvent(connectionId, server, reason)
            reportConnectionEvent(connectionId, "init", reason)
            HaloBroadcaster.sendActivity(service, 32, server, reason, connectionId)
            return false
        }

        // Builder exceptions are turned into a failed ConfigResult so they take the config_failed
        // path.
        val configResult: ConfigResult = try {
            V2rayConfigBuilder.buildConfig(service, server, protocol ?: "")
        } catch (e: Exception) {
            e.printStackTrace()
            ConfigResult(false)
        }

        if (!configResult.status) {
            activeProfile = null
            recordCoreEvent(connectionId, server, "config_failed")
            reportConnectionEvent(connectionId, "init", "config_failed")
            HaloBroadcaster.sendActivity(service, 32, server, "config_failed", connectionId)
            return false
        }
        val requested = ProxyProfile.normalizeProtocol(protocol ?: "")
        // Describe the first outbound of the generated config; fall back to the requested protocol.
        val selectedProfile: ProxyProfile = run {
            try {
                val element = JsonParser.parseString(configResult.content)
                if (element !is JsonObject) {
                    return@run ProxyProfile.unknownProfile(requested)
                }
                val outbound = ProxyProfile.findProxyOutbound(element.asJsonObject)
                    ?: return@run ProxyProfile.unknownProfile(requested)
                val stream = ProxyProfile.getObject(outbound, "streamSettings")
                val outboundProtocol = ProxyProfile.getString(outbound, "protocol")
                val network = ProxyProfile.getString(stream, "network")
                val security = ProxyProfile.getString(stream, "security")
                val flow = ProxyProfile.getFlow(outbound)
                val address = ProxyProfile.getAddress(outbound)
                val port = ProxyProfile.getPort(outbound)
                val serverName = ProxyProfile.getServerName(stream, security)
                val applied = ProxyProfile.resolveTransport(requested, outboundProtocol, network, security)
                // hysteria2 always reports "udp"; otherwise the stream network, or the transport
                // implied by the applied protocol when network is empty.
                val transport = if ("hysteria2" == applied) {
                    "udp"
                } else {
                    ProxyProfile.normalize(network).ifEmpty { ProxyProfile.transportOf(applied) }
                }
                val mode = ProxyProfile.resolveMode(server, applied, security, flow, address, serverName)
                val fingerprint = ProxyProfile.resolveXhttpMode(server, applied, security, stream)
                val streamSecurity = ProxyProfile.normalize(security)
                ProxyProfile(
                    requested,
                    applied,
                    transport,
                    if (streamSecurity.isEmpty()) "unknown" else streamSecurity,
                    flow,
                    mode,
                    fingerprint,
                    address,
                    port,
                )
            } catch (e: RuntimeException) {
                // Malformed JSON or missing classes still yield a profile that carries only the
                // requested protocol.
                ProxyProfile.unknownProfile(requested)
            } catch (e: LinkageError) {
                ProxyProfile.unknownProfile(requested)
            }
        }
        activeProfile = selectedProfile

        fd?.fd

        // From the final checks through the native start everything runs under lock, so planStop
        // and stopCore cannot interleave with the claim.
        synchronized(lock) {
            if (probe.isCancelled()) {
                return false
            }
            // Refuses when a stop is still claimed, a core already runs, or connectionState is not
            // pending.
            if (stopInProgress || isCoreRunning() || !connectionState.isPending()) {
                activeProfile = null
                reportServiceFailure(service, server, connectionId, "core_already_running")
                return false
            }

            // compareAndSet registers the receiver only once; a registration error resets the flag
            // and aborts the start.
            if (receiverRegistered.compareAndSet(false, true)) {
                try {
                    val filter = IntentFilter("com.halo.ray.action.service")
                    filter.addAction(Intent.ACTION_SCREEN_ON)
                    filter.addAction(Intent.ACTION_SCREEN_OFF)
                    filter.addAction(Intent.ACTION_USER_PRESENT)
                    // Not exported, so only broadcasts from this app reach the receiver.
                    val flags = ContextCompat.RECEIVER_NOT_EXPORTED
                    ContextCompat.registerReceiver(
                        service,
                        stopReceiver,
                        filter,
                        flags,
                    )
                    receiverRegistered.set(true)
                } catch (error: Exception) {
                    receiverRegistered.set(false)
                    activeProfile = null
                    Log.d("com.fenrivel.haloswan", "Failed to register broadcast receiver $error")
                    recordCoreEvent(connectionId, server, "receiver_register_failed")
                    reportConnectionEvent(connectionId, "init", "receiver_register_failed")
                    HaloBroadcaster.sendActivity(service, 32, server, "receiver_register_failed", connectionId)
                    return false
                }
            }

            activeServer = server
            // A failed claim undoes the receiver registration made just above.
            if (!claimStart(connectionId, probeGeneration, server)) {
                activeProfile = null
                unregisterStopReceiver(service, "startCoreLoop-owner-rejected")
                reportServiceFailure(service, server, connectionId, "core_already_running")
                return false
            }

            val correlationId = connectionState.snapshot().replyTime
            // Records the claim tag on the probe once; a probe already used by an earlier start is
            // rejected, and waitForStop later uses this tag as the generation for planStop.
            val guardClaimed = synchronized(probe) {
                if (probe.startedAt >= 0L || correlationId < 0L) {
                    false
                } else {
                    probe.startedAt = correlationId
                    true
                }
            }
            if (!guardClaimed) {
                activeProfile = null
                // releaseConnection drops the claim just made, because no stop has set finished
                // yet.
                releaseConnection(connectionId)
                unregisterStopReceiver(service, "startCoreLoop-guard-reused")
                return false
            }

            if (probe.isCancelled()) {
                activeProfile = null
                releaseConnection(connectionId)
                unregisterStopReceiver(service, "startCoreLoop-cancelled-before-native")
                return false
            }

            try {
                Telemetry.TELEMETRY.onSubmit(
                    connectionId,
                    server,
                    "libxray",
                    selectedProfile,
                    PortParser.describe(),
                )
            } catch (ignored: Throwable) {}

            val startError: Exception? = try {
                NativeDiagnostics.coreStartRequested(connectionId)
                // A missing controller is caught below like any other start error.
                val controller = coreController
                    ?: throw IllegalStateException("Core environment has not been prepared")
                controller.startLoop(configResult.content, 0)
                null
            } catch (error: Exception) {
                error
            }

            if (startError != null) {
                NativeDiagnostics.coreStartResult(connectionId, false)
                val failure = buildStartFailure(connectionId, activeServer, startError.message, true)
                SessionManager2.bySequence(connectionId)?.let { sess ->
                    val fp = ErrorClassifier.fingerprint(startError.message)
                    // Stores only fingerprints of the form e1_ followed by 24 hex digits as the
                    // session label.
                    if (fp != null && fp.matches(Regex("e1_[0-9a-f]{24}"))) sess.label.set(fp)
                }
                reportConnectionEvent(connectionId, "init", failure.type)
                activeProfile = null
                releaseConnection(connectionId)
                Log.e("com.fenrivel.haloswan", "Failed to start Core loop", startError)
                HaloBroadcaster.sendActivity(service, 32, activeServer, failure.type, connectionId)
                unregisterStopReceiver(service, "startCoreLoop-exception")
                return false
            }

            // The start call returning is not enough; the controller must also report running.
            val running = isCoreRunning()
            NativeDiagnostics.coreStartResult(connectionId, running)

            if (running) {
                // The probe is confirmed at most once; if it was cancelled or already closed,
                // control leaves the lock and falls to waitForStop.
                val firstConfirmation = synchronized(probe) {
                    if (probe.cancelled || probe.closed) {
                        false
                    } else {
                        probe.closed = true
                        true
                    }
                }
                if (firstConfirmation) {
                    // Code 31 is sent only for the first confirmation and is the only path that
                    // returns true.
                    HaloBroadcaster.sendActivity(service, 31, activeServer, "", connectionId)
                    return true
                }
            } else {
                val error = buildStartFailure(connectionId, activeServer, "CORE_INIT_FAILED", true)
                reportConnectionEvent(connectionId, "init", error.type)
                activeProfile = null
                releaseConnection(connectionId)
                HaloBroadcaster.sendActivity(service, 32, activeServer, error.type, connectionId)
                unregisterStopReceiver(service, "startCoreLoop-not-running")
                return false
            }
        }
        // The core runs but the probe was already resolved: stop it again.
        waitForStop(probe, connectionId, server, service)
        return false
    }

    /**
     * Shutdown
     */
    @JvmStatic
    fun stopCore(
        owner: CoreOwner,
        killProcess: Boolean,
        service: Service?,
        isRunning: Boolean,
    ): Boolean {
        val connectionId = owner.connectionId
        val server = owner.server
        // matched can only begin true when killProcess is set and the controller already reports
        // not running; otherwise the stop is not confirmed.
        var matched =
            killProcess && !isCoreRunning()

        synchronized(connectionState) {
            // finished is cleared whenever the owner matches, but ownership is wiped only for a
            // confirmed stop; for example, killProcess false clears finished, keeps the owner and
            // returns false.
            if (connectionState.finished && connectionState.matches(connectionId, server)) {
                connectionState.finished = false
                if (matched) {
                    connectionState.sentTime = -1L
                    connectionState.expectedNonce = -1L
                    connectionState.replyTime = -1L
                    connectionState.server = null
                }
            } else {
                matched = false
            }
        }

        if (matched) {
            val feedback = bindingState
            synchronized(feedback) {
                val shouldClear =
                    service != null &&
                        service === feedback.message &&
                        ServerMatcher.isSameTarget(connectionId, feedback.timestamp, server, feedback.reason as HaloServer?)
                if (shouldClear) {
                    // Marks bindingState submitted, which resolveState and isOwnedBy use to
                    // recognise this stopped connection.
                    feedback.submitted = true
                }
            }
        }
        // Cleared on both outcomes, so startCoreLoop is unblocked even after a failed stop.
        stopInProgress = false
        if (matched) {
            stopDeadlineMillis = System.currentTimeMillis() + 500L
        }
        if (!matched) {
            try {
                // An unconfirmed stop is reported to telemetry as stuck.
                Telemetry.TELEMETRY.reportTeardownStuck("native_stop", "libxray", connectionId, 1L)
            } catch (ignored: Throwable) {}
            return false
        }
        // Code 41 goes out only when the task was running and the owner is complete.
        if (
            service != null &&
            isRunning &&
            connectionId >= 0L &&
            server != null
        ) {
            HaloBroadcaster.sendActivity(
                service,
                41,
                server,
                "",
                connectionId,
            )
        }
        activeProfile = null
        return true
    }

    /**
     * Reports the teardown of an active session once, with its classified error.
     */
    @JvmStatic
    fun reportConnectionEvent(connectionId: Long, stage: String, rawError: String?) {
        val sess = SessionManager2.bySequence(connectionId)
        // Inactive or unknown sessions are ignored.
        if (!SessionManager2.isActive(sess)) return
        val fp = rawError ?: "unknown"

        // tornDown is shared with stopByUser, so each session reports at most one teardown.
        if (sess != null && sess.tornDown.compareAndSet(false, true)) {
            val fingerprint = ErrorClassifier.fingerprint(fp)
            if (fingerprint != null && fingerprint.matches(Regex("e1_[0-9a-f]{24}"))) {
                sess.label.set(fingerprint)
            }
            // The last argument is true only for the "init" stage; the onConnectError flag below
            // is true only for "probe".
            val result = ErrorClassifier.classify(sess.outboundTag, fp, stage.equals("init", ignoreCase = true))
            val type = result.b
            val category = ErrorClassifier.category(type)
            Telemetry.TELEMETRY.onConnectError(
                sess.generation,
                null,
                AuthInfo(stage, type.lowercase(), category, 1),
                stage.equals("probe", ignoreCase = true),
            )
        }
    }

    @JvmStatic
    fun unregisterStopReceiver(service: V2RayVpnService?, reason: String) {
        // Flipping the flag first means only one caller unregisters; an unregister error,
        // including a null service, is swallowed and the flag stays false.
        if (!receiverRegistered.compareAndSet(true, false)) {
            return
        }
        try {
            service!!.unregisterReceiver(stopReceiver)
        } catch (error: Exception) {
        }
    }

    /**
     * Takes the pending stop handle out of [pendingStop], runs it once and releases it.
     */
    @JvmStatic
    fun takePendingStop(reason: String): OnceRunner? {
        // getAndSet hands the handle to one caller. stopRequested keeps its action from running twice.
        // release runs on every take.
        val pendingHandle = pendingStop.getAndSet(null) ?: return null
        if (pendingHandle.stopRequested.compareAndSet(false, true)) {
            pendingHandle.runPendingAction()
        }
        pendingHandle.release()
        return pendingHandle
    }

    @JvmStatic
    fun releaseConnection(connectionId: Long) =
        synchronized(connectionState) {
            // Clears only an unclaimed owner with the same id; once planStop has set finished,
            // cleanup is left to stopCore.
            if (!connectionState.finished && connectionState.sentTime == connectionId) {
                connectionState.sentTime = -1L
                connectionState.expectedNonce = -1L
                connectionState.replyTime = -1L
                connectionState.server = null
            }
        }

    @JvmStatic
    fun claimStart(connectionId: Long, probeGeneration: Long, server: HaloServer): Boolean {
        val claimed = synchronized(connectionState) {
            // Rejects when a stop is claimed, an owner already exists, or the id is negative.
            if (connectionState.finished || connectionState.sentTime >= 0L || connectionId < 0L) {
                return@synchronized false
            }
            connectionState.sentTime = connectionId
            connectionState.expectedNonce = probeGeneration
            // Pre-increment: with nonce at 6 the new tag is 7, so every claim gets a new tag that
            // older stop tasks cannot match.
            connectionState.replyTime = ++connectionState.nonce
            connectionState.server = server.copy()
            true
        }
        if (claimed) {
            // A leftover task from the previous claim, including a FAILED one, no longer blocks
            // stops.
            currentStopTask = null
            val snapshot = bindingState
            val service = serviceRef?.get() as V2RayVpnService?
            synchronized(snapshot) {
                // bindingState is reset on every claim and filled only when a service is bound.
                snapshot.reset()
                if (connectionId >= 0L && service != null) {
                    snapshot.timestamp = connectionId
                    snapshot.reason = server.copy()
                    snapshot.message = service
                }
            }
        }
        return claimed
    }

    @JvmStatic
    fun setServiceRef(service: SoftReference<VpnServiceBase>?) {
        synchronized(lock) {
            // Compares referents by identity; on a real change the old service's receiver is
            // unregistered and bindingState reset, while setting the same service again only
            // replaces the reference.
            if (serviceRef?.get() !== service?.get()) {
                serviceRef?.get()?.let {
                    unregisterStopReceiver(it as V2RayVpnService, "service-control-replaced")
                }
                bindingState.reset()
            }
            serviceRef = service
        }
    }

    /**
     * Wait stopping
     */
    @JvmStatic
    fun waitForStop(
        probe: ProbeFlags,
        connectionId: Long,
        server: HaloServer?,
        service: V2RayVpnService?,
    ): Boolean {
        val startedAt = synchronized(probe) { probe.startedAt }
        var canUseCore = true

        // Acts only for a cancelled probe that recorded a claim tag; passing that tag makes
        // planStop answer STALE once a newer claim exists.
        if (probe.isCancelled() && startedAt >= 0L) {
            val request = synchronized(lock) {
                planStop(false, service, connectionId, server, startedAt)
            }
            scheduleStop(request)
            val task = request.task
            var stopResult: VpnCoreStopTask.Result?
            if (task != null) {
                try {
                    // Unbounded wait, unlike the 3000 ms limit in stopCurrent.
                    task.latch.await()
                } catch (interrupted: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
                stopResult = synchronized(task) { task.result }
                if (stopResult == null) {
                    stopResult = request.result
                }
            } else {
                stopResult = request.result
            }
            // STALE also counts as usable, since the claim this probe made is already gone.
            canUseCore = stopResult == VpnCoreStopTask.Result.STOPPED || stopResult == VpnCoreStopTask.Result.STALE
        }

        return canUseCore
    }

    /**
     * Requests a core stop and reports the final result to [callback].
     */
    @JvmStatic
    fun requestStop(
        allowMissingProcess: Boolean,
        service: V2RayVpnService?,
        connectionId: Long,
        server: HaloServer?,
        callback: (VpnCoreStopTask.Result) -> Unit,
    ): VpnCoreStopTask.Result {
        val request = synchronized(lock) {
            // A null service falls back to the current one, so the service identity check in
            // planStop passes for it.
            planStop(allowMissingProcess, service ?: currentService(), connectionId, server, null)
        }
        val task = request.task
        if (task != null) {
            val listener = ResultCallback(callback, 0)
            var queued = false
            // Under the task monitor, a STOPPING task queues the listener, and any other result is
            // delivered immediately outside the monitor.
            val current = synchronized(task) {
                val result = task.result
                if (result == VpnCoreStopTask.Result.STOPPING) {
                    task.callbacks.add(listener)
                    queued = true
                }
                result
            }
            if (!queued) {
                try {
                    listener.accept(current)
                } catch (ignored: Throwable) {}
            }
        } else {
            callback(request.result)
        }
        // The listener is queued before the stop thread starts, so the final result cannot arrive
        // unobserved.
        scheduleStop(request)
        // Returns the initial answer, STOPPING when a stop was launched or joined while still
        // running.
        return request.result
    }
}
