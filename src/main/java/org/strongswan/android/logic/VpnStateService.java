package org.strongswan.android.logic;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.belvetec.ang.service.TProxyService;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.vpn.VpnFlowState;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.config.DelayedTask;
import app.config.ServiceRunnable;
import app.core.CoreLifecycle;
import app.logging.Logger;

/**
 * Keeps the state of the VPN connection for the screens bound to it (LocalBinder) and drives both
 * backends: Xray through V2RayVpnService (w) and strongSwan through CharonVpnService (t). All
 * state changes happen on the main looper (handler); listeners are told through StatusNotifier.
 */
public class VpnStateService extends Service {

    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    public enum ErrorState {
        NO_ERROR,
        UNREACHABLE,
        GENERIC_ERROR
    }

    public enum BackendType {
        NONE,
        V2RAY,
        STRONGSWAN
    }

    /** The session id and server of the connection in progress, cleared when it ends. */
    public static final CurrentConnectionHolder currentConnection = new CurrentConnectionHolder();
    /** True while an Xray core started by V2RayVpnService runs. */
    public static final AtomicBoolean coreAlive = new AtomicBoolean(false);
    /** True while a VPN service of either backend is in the foreground. */
    public static final AtomicBoolean foregroundActive = new AtomicBoolean(false);
    /** True while V2RayVpnService runs (from its start command until it is stopped). */
    public static final AtomicBoolean rayVpnServiceRunning = new AtomicBoolean(false);
    /** Restarts of the Xray core for the current session (restartV2Ray); reset by a new session. */
    public static final AtomicInteger retryCount = new AtomicInteger(0);
    /** Log sink of this service; its log calls are stripped, only the sink remains. */
    public static final Logger G = new Logger() {};

    /** Session id, start time and deadline of a connect attempt. */
    public static final class Timing {
        public long first;
        public long second;
        public long third;
    }

    /** The Timing of the Xray attempt w() started; cleared by cancelProbe. */
    public static final class DeadlineProbe {
        private final Timing recorded = new Timing();
        private boolean set;

        public final synchronized void record(long sessionId, long startedAt, long deadline) {
            recorded.first = sessionId;
            recorded.second = startedAt;
            recorded.third = deadline;
            set = true;
        }

        public final synchronized void clear() {
            set = false;
        }

        /** Copies the timing of sessionId into out; false when none is recorded for it. */
        public final synchronized boolean readTiming(Timing out, long sessionId) {
            if (!set || recorded.first != sessionId) {
                return false;
            }
            out.first = recorded.first;
            out.second = recorded.second;
            out.third = recorded.third;
            return true;
        }
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    public final IBinder binder = new LocalBinder();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Set<StateListener> stateListeners = new CopyOnWriteArraySet<StateListener>();

    public VpnFlowState flowState = VpnFlowState.IDLE;
    public long sessionId = -1L;
    public State currentState = State.DISABLED;
    public ErrorState errorState = ErrorState.NO_ERROR;
    public BackendType backendType = BackendType.NONE;
    public HaloServer currentServer;
    /** The reason handed to the last updateState (a failure reason, or null). */
    public String stateDetail;
    /** The session V2RayHealthCheck watches; -1 when none. */
    public long watchedSession = -1L;
    /** Set when the user asked to disconnect; cleared once the state is DISABLED. */
    public boolean C;

    public final Object lock = new Object();
    public final DeadlineProbe probe = new DeadlineProbe();
    public final Timing timing = new Timing();

    /** The terminal fallback of a failed session (DelayedTask), cancelled by a new selection. */
    public DelayedTask pendingTimeout;
    /** The backend start posted 500 ms after a selection, cancelled by a newer one. */
    public ServiceRunnable y;

    public int attemptCount;
    public final int maxRetries = 1;

    /** The 12 s timeout of an Xray attempt. */
    public final Runnable t = new V2RayConnectTimeout(this);
    /** The 15 s timeout of a strongSwan attempt. */
    public final Runnable strongSwanConnectTimeout = new StrongSwanConnectTimeout(this);
    public final Runnable v2RayHealthCheck = new V2RayHealthCheck(this);
    public final Runnable connectionWatchdog = new ConnectionWatchdog(this);

    /** How long after a failed session the flow is closed if no other attempt started. */
    public static final long TERMINAL_FALLBACK_DELAY = 15000L;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void registerListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public void unregisterListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    /** True when the server's current protocol runs over Xray; the ik2 protocols run over charon. */
    public static boolean o(HaloServer server) {
        String protocol = server.getCurrentProtocol();
        if (protocol != null && !protocol.isEmpty()) {
            return !"ik2".equalsIgnoreCase(protocol);
        }
        String type = server.serverProtocol;
        return !("IK2".equals(type) || "IK3".equals(type) || "IKEv1/IKEv2".equals(type));
    }

    /** True when the server is the one the current session is bound to (same address and protocol). */
    public static boolean r(HaloServer server) {
        SessionBinding binding;
        synchronized (currentConnection) {
            binding = currentConnection.current;
        }
        return binding != null && CurrentConnectionHolder.isSameServer(binding.server, server);
    }

    /** A short summary of the backend flags, appended to the status text. */
    public static String getDiagnostics() {
        return " core=" + coreAlive.get() + " fg=" + foregroundActive.get()
                + " ray=" + rayVpnServiceRunning.get() + " retry=" + retryCount.get();
    }

    /** Tells the listeners, on the main looper, that the state changed. */
    public void notifyStateChanged() {
        handler.post(new StatusNotifier(this, currentServer));
    }

    public void setFlowState(VpnFlowState state) {
        flowState = state;
        notifyStateChanged();
    }

    /** Clears the recorded deadline of the Xray attempt, so its timeout finds nothing to fail. */
    public void cancelProbe() {
        probe.clear();
    }

    /**
     * Begins a new session for server: a new session id, CONNECTING, the backend chosen by
     * isV2Ray, and the watchdog polling.
     */
    public void c(HaloServer server, boolean isV2Ray) {
        long now = SystemClock.elapsedRealtime();
        sessionId = Math.max(now, sessionId + 1L);
        synchronized (currentConnection) {
            currentConnection.current = new SessionBinding(sessionId, server);
        }
        retryCount.set(0);
        attemptCount = 0;
        C = false;
        currentServer = server;
        backendType = isV2Ray ? BackendType.V2RAY : BackendType.STRONGSWAN;
        currentState = State.CONNECTING;
        handler.post(new ResetErrorStateTask(this));
        flowState = VpnFlowState.CONNECTING;
        handler.removeCallbacks(connectionWatchdog);
        handler.postDelayed(connectionWatchdog, 2500L);
        notifyStateChanged();
    }

    /**
     * Starts server over Xray with the given deadline (elapsedRealtime). With newSession the
     * session is begun here and the 12 s timeout posted, as a start from outside the connect flow.
     */
    public void w(Context context, HaloServer server, boolean newSession, long deadline) {
        if (newSession) {
            c(server, true);
            handler.removeCallbacks(t);
            handler.postDelayed(t, Math.max(0L, deadline - SystemClock.elapsedRealtime()));
        }
        synchronized (lock) {
            probe.record(sessionId, SystemClock.elapsedRealtime(), deadline);
        }
        // A tun bridge that could not be stopped cleanly is not trusted: the health check watches
        // this session and fails it as tun_native_unhealthy at the deadline.
        if (TProxyService.isNativeReusePoisoned()) {
            watchedSession = sessionId;
            handler.removeCallbacks(v2RayHealthCheck);
            handler.postDelayed(v2RayHealthCheck, Math.max(0L, deadline - SystemClock.elapsedRealtime()));
        }
        CoreLifecycle.startVpnService(context, server, sessionId, -1L);
    }

    /** Starts the server in options ("action_default_vpn_server") over strongSwan. */
    public void t(Bundle options) {
        HaloServer server = (HaloServer) options.getSerializable("action_default_vpn_server");
        if (server == null) {
            return;
        }
        if (flowState != VpnFlowState.CONNECTING || !CurrentConnectionHolder.isSameServer(currentServer, server)) {
            c(server, false);
            handler.removeCallbacks(strongSwanConnectTimeout);
            handler.postDelayed(strongSwanConnectTimeout, 15000L);
        }
        Intent intent = new Intent(this, CharonVpnService.class);
        intent.putExtras(options);
        intent.putExtra("connection_id", sessionId);
        try {
            ContextCompat.startForegroundService(this, intent);
        } catch (RuntimeException e) {
            failConnection(32, server, "foreground_service_start_exception");
        }
    }

    /**
     * Stops the running backend. With keepWarm the Xray service is left to its park (it keeps
     * its tunnel for the next start); otherwise its core is stopped. A live session moves to
     * DISCONNECTING and the watchdog waits for the teardown.
     */
    public void stopBackend(boolean keepWarm) {
        handler.removeCallbacks(t);
        handler.removeCallbacks(strongSwanConnectTimeout);
        handler.removeCallbacks(v2RayHealthCheck);
        cancelProbe();
        if (!keepWarm && (coreAlive.get() || rayVpnServiceRunning.get())) {
            CoreLifecycle.stopByUser(this);
        }
        if (backendType == BackendType.STRONGSWAN || CharonVpnService.running) {
            Intent intent = new Intent(this, CharonVpnService.class);
            intent.setAction(CharonVpnService.DISCONNECT_ACTION);
            try {
                startService(intent);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        if (currentState != State.DISABLED) {
            currentState = State.DISCONNECTING;
            flowState = VpnFlowState.DISCONNECTING;
            attemptCount = 0;
            handler.removeCallbacks(connectionWatchdog);
            handler.postDelayed(connectionWatchdog, 2500L);
            notifyStateChanged();
        }
    }

    /**
     * Sets backend, state, error and server together and tells the listeners. CONNECTED and
     * DISABLED end the attempt's timers; DISABLED also ends the session binding.
     */
    public void updateState(BackendType type, State state, ErrorState error, HaloServer server, String detail) {
        backendType = type;
        currentState = state;
        errorState = error;
        if (server != null) {
            currentServer = server;
        }
        stateDetail = detail;
        switch (state) {
            case CONNECTED:
                cancelProbe();
                handler.removeCallbacks(t);
                handler.removeCallbacks(strongSwanConnectTimeout);
                handler.removeCallbacks(v2RayHealthCheck);
                watchedSession = -1L;
                flowState = VpnFlowState.CONNECTED;
                break;
            case DISABLED:
                cancelProbe();
                handler.removeCallbacks(t);
                handler.removeCallbacks(strongSwanConnectTimeout);
                handler.removeCallbacks(v2RayHealthCheck);
                watchedSession = -1L;
                C = false;
                currentConnection.clearIfSame(sessionId, currentServer);
                flowState = VpnFlowState.IDLE;
                break;
            case CONNECTING:
                flowState = VpnFlowState.CONNECTING;
                break;
            case DISCONNECTING:
                flowState = VpnFlowState.DISCONNECTING;
                break;
        }
        notifyStateChanged();
    }

    /**
     * Ends the attempt after a failure reported by a backend (key 32 or 62, with its reason).
     * Failures after a user disconnect, or when no attempt is in progress, are ignored.
     */
    public void failConnection(int key, HaloServer server, String reason) {
        if (C || flowState != VpnFlowState.CONNECTING) {
            return;
        }
        long failed = sessionId;
        BackendType type = backendType != BackendType.NONE ? backendType : BackendType.V2RAY;
        stopBackend(false);
        updateState(type, State.DISABLED, key == 62 ? ErrorState.UNREACHABLE : ErrorState.GENERIC_ERROR,
                server != null ? server : currentServer, reason);
        onConnectFailed(failed);
    }

    /**
     * After a failed session: the flow is closed as exhausted (DelayedTask) unless another attempt
     * is selected before TERMINAL_FALLBACK_DELAY.
     */
    public void onConnectFailed(long failedSession) {
        if (failedSession != sessionId) {
            return;
        }
        handler.removeCallbacks(connectionWatchdog);
        if (pendingTimeout != null) {
            handler.removeCallbacks(pendingTimeout);
        }
        pendingTimeout = new DelayedTask(this, failedSession);
        handler.postDelayed(pendingTimeout, TERMINAL_FALLBACK_DELAY);
    }

    /** Asks V2RayVpnService (key 5) to stop its core and start it again with the selected server. */
    public void restartV2Ray() {
        retryCount.incrementAndGet();
        Intent intent = new Intent("com.halo.ray.action.service");
        intent.setPackage(getPackageName());
        intent.putExtra("key", 5);
        intent.putExtra("connection_id", sessionId);
        sendBroadcast(intent);
    }
}
