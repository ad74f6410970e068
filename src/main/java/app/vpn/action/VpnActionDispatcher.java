/*
 * Takes VPN actions, may defer them to the main looper, and carries each one out against the main
 * activity, the strongSwan state service and the V2Ray service. postAction keeps at most one
 * pending resume, disconnect and server-connect action in the three pending fields, removing and
 * re-posting a shared PendingActionRunner so only the newest one runs; every other action is
 * posted as a fresh DispatchTask. handleAction then branches on the action type: resume runs the
 * retry task, a server connect goes through the VPN permission prompt, a connect may be gated by
 * an ad, and a disconnect stops the backend and records teardown telemetry.
 */
package app.vpn.action;

import android.content.Context;
import app.adapters.DispatchHolder;
import app.ads.AdCallback2;
import app.authflow.DispatchTask;
import app.callbacks.VpnAnalytics;
import app.connectflow.AudioTimestampBuffer;
import app.connectflow.PostAdConnect;
import app.core.CoreLifecycle;
import app.core.DispatchConsumer;
import app.engine.EngineHolder;
import app.ixsatec.OperationTracker;
import app.lifecycle.ActivityCallback;
import app.permission.VpnPermissionHelper;
import app.teltetor.AppRuntimeHelper;
import app.teltetor.ConnectStateTracker;
import app.telemetry.Telemetry;
import app.ui.handlers.DispatchRunnable;
import app.ui.handlers.MainActivityTask;
import app.ui.handlers.VpnPermissionResultHandler;
import app.ui.handlers.VpnStatusSupplier;
import app.util2.EmptyLists;
import app.vpn.TunStopSignal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.ui.MainActivity;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.vpn.VpnFlowState;
import com.fenrivel.haloswan.vpn.observability.VpnConnectionObservability;
import com.belvetec.ang.service.TProxyService;
import com.belvetec.ang.service.TunNativeLifecycle;
import com.belvetec.ang.service.V2RayVpnService;

import java.lang.ref.Reference;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.logic.ClearErrorStateTask;

/**
 * Routes VPN actions: {@link #postAction} queues them on the main looper and
 * {@link #handleAction} runs them.
 */
public final class VpnActionDispatcher {

    /** Only one pending task per type at a time; subsequent actions supersede. */
    public VpnAction pendingRetry, pendingDisconnect, pendingServer;

    /**
     * Kind 0 reads and clears pendingRetry; the three runners are created once so that
     * removeCallbacks in postAction and cancelPending matches the exact instance that was posted.
     */
    public final PendingActionRunner retryTask = new PendingActionRunner(this, 0);
    /**
     * Kind 1 reads and clears pendingDisconnect.
     */
    public final PendingActionRunner disconnectTask = new PendingActionRunner(this, 1);
    /**
     * Any kind other than 0 or 1 reads and clears pendingServer; 2 is the value used here.
     */
    public final PendingActionRunner serverTask = new PendingActionRunner(this, 2);

    /**
     * Run directly by handleAction for a ResumeAction.
     */
    public final MainActivityTask retryAction;
    public final VpnPermissionResultHandler serviceRef;   // activity for server connects
    public final VpnPermissionResultHandler mainRef;      // activity for disconnects
    public final VpnStatusSupplier vpnState;              // current VpnFlowState
    public final DispatchConsumer stateSink;              // receives the new VpnFlowState
    public final VpnPermissionResultHandler connectRef;   // activity for connects
    public final VpnStatusSupplier connectEnabled;        // whether the connect button is enabled
    /**
     * Bound to the main looper, so every queued runner and DispatchTask runs on the UI thread,
     * whichever thread called postAction.
     */
    public final Handler handler;

    public VpnActionDispatcher(MainActivityTask retryAction, VpnPermissionResultHandler serviceRef, VpnPermissionResultHandler mainRef, VpnStatusSupplier vpnState, DispatchConsumer stateSink, VpnPermissionResultHandler connectRef, VpnStatusSupplier connectEnabled) {
        this.retryAction = retryAction;
        this.serviceRef = serviceRef;
        this.mainRef = mainRef;
        this.vpnState = vpnState;
        this.stateSink = stateSink;
        this.connectRef = connectRef;
        this.connectEnabled = connectEnabled;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /** Cancel any pending action per type so new actions don't stack. */
    public final void cancelPending(Class type) {
        // Both steps are needed, because the runner reads the field while removeCallbacks only
        // drops the queued run; any type other than these three is ignored.
        if (type == ServerConnectAction.class) {
            pendingServer = null;
            handler.removeCallbacks(serverTask);
        } else if (type == ResumeAction.class) {
            pendingRetry = null;
            handler.removeCallbacks(retryTask);
        } else if (type == DisconnectAction.class) {
            pendingDisconnect = null;
            handler.removeCallbacks(disconnectTask);
        }
    }

    /** Handles the action synchronously on the calling thread. */
    public final void handleAction(VpnAction action) {
        // Null actions are ignored.
        if (action == null) return;
        if (action instanceof ResumeAction) {
            // Resume carries no data of its own; it only triggers the retry task.
            retryAction.run();
        } else if (action instanceof ServerConnectAction) {
            ServerConnectAction sc = (ServerConnectAction) action;
            // A server connect without a server does nothing.
            if (sc.server == null) return;
            // Server connects are ignored while an ad is pending or a disconnect is running.
            VpnFlowState curState = (VpnFlowState) vpnState.get();
            if (curState == VpnFlowState.WAITING_AD
                    || curState == VpnFlowState.DISCONNECTING) {
                Objects.toString(curState);
                return;
            }
            HaloServer hs = sc.server;
            String sip = hs.serverIp;
            hs.getCurrentProtocol();
            int cpi = hs.currentProtocolIndex;
            // A missing protocol queue is given length -1, so it can be told apart from an empty
            // queue of length 0.
            int ql = hs.supportedProtocolQueue != null ? hs.supportedProtocolQueue.size() : -1;
            List<String> qp = hs.supportedProtocolQueue;
            String qStr = qp != null ? qp.toString() : "null";
            // The activity held by serviceRef supplies the server selection and the permission
            // helper used below.
            MainActivity act = serviceRef.activity;
            HaloServer hsCand = sc.server;
            List sharedList = EmptyLists.emptyList;
            List countryServers;
            if (hsCand == null) {
                act.onServerMissing();
                return;
            }
            int qlCand = hsCand.supportedProtocolQueue != null ? hsCand.supportedProtocolQueue.size() : -1;
            hsCand.getCurrentProtocol();
            List<String> qpCand = hsCand.supportedProtocolQueue;
            String qStrCand = qpCand != null ? qpCand.toString() : "null";
            // The current title's server list is preferred; the manager's useful servers are the
            // fallback when the title or its list is absent.
            if (app.teltetor.VpnManager.getInstance().currentTitle != null
                    && app.teltetor.VpnManager.getInstance().currentTitle.usefulHaloServers != null) {
                countryServers = app.teltetor.VpnManager.getInstance().currentTitle.usefulHaloServers;
            } else {
                countryServers = app.teltetor.VpnManager.getInstance().getUsefulServers();
            }
            if (countryServers != null && countryServers.size() > 0) {
                // The modulo keeps the index inside the list and adding the size fixes a negative
                // remainder: with serverIndex -1 and 4 servers, -1 % 4 is -1, so idx becomes 3 and
                // is shown as 4/4.
                int idx = app.teltetor.VpnManager.getInstance().connState.serverIndex % countryServers.size();
                if (idx < 0) idx += countryServers.size();
                String serverInfo = ", 服务器序号: " + (idx + 1) + "/" + countryServers.size();
            }
            // A user-chosen server starts a fresh attempt: the retry count goes back to zero,
            // automatic switching is turned off and the attempt counter is advanced.
            app.teltetor.VpnManager.getInstance().flagHolder.retryCount.set(0);
            app.teltetor.VpnManager.getInstance().connState.autoSwitch = false;
            app.teltetor.VpnManager.getInstance().counter.incrementAndGet();
            boolean userAgree = app.teltetor.VpnManager.getInstance().settings.vpnAllowed;
            if (app.teltetor.VpnManager.getInstance().settings.vpnAllowed) {
                app.teltetor.CountryRules.getInstance().countAtomic.get();
            }
            // The server is applied to the activity before the permission check, so it stays
            // selected even if the prompt later fails.
            act.applySelectedServer(hsCand);
            // Ask for the VPN permission first; the connect task runs once it is granted.
            VpnPermissionHelper permission = act.vpnPermissionHelper;
            // Mode 0 of DispatchRunnable is built with the activity and server; it is either run
            // right away or stored as the helper's pending action.
            DispatchRunnable connectTask = new DispatchRunnable(0, act, hsCand);
            Activity host = (MainActivity) permission.host;
            // A finishing or destroyed host skips the prompt and goes straight to clearing the
            // permission state and resetting the connect tracker.
            if (!host.isFinishing() && !host.isDestroyed()) {
                // While a prompt is already showing, only the pending task is replaced, so the
                // newest server is the one connected when the result arrives.
                if (permission.requesting) {
                    permission.pendingAction = connectTask;
                    return;
                }
                Intent intent;
                try {
                    // VpnService.prepare returns null when the app already holds the VPN
                    // permission and otherwise an intent for the system consent dialog; the caught
                    // exceptions are shown as unsupported-VPN errors instead of propagating.
                    intent = VpnService.prepare((MainActivity) permission.host);
                } catch (IllegalStateException e) {
                    permission.showError(R.string.vpn_not_supported_during_lockdown);
                    return;
                } catch (NullPointerException e) {
                    permission.showError(R.string.vpn_not_supported);
                    return;
                }
                if (intent != null) {
                    RuntimeException launchError;
                    try {
                        // requesting and pendingAction are set before launching so the result
                        // handler can find the task; if the launch throws, both are rolled back so
                        // a later request is not blocked.
                        permission.requesting = true;
                        permission.pendingAction = connectTask;
                        permission.launcher.launch(intent, null);
                        return;
                    } catch (ActivityNotFoundException | IllegalStateException e) {
                        launchError = e;
                    }
                    permission.requesting = false;
                    permission.pendingAction = null;
                    "[Permission] permission launcher unavailable: ".concat(launchError.getClass().getSimpleName());
                    permission.showError(R.string.vpn_not_supported);
                    return;
                }
                // Permission already granted.
                permission.requesting = false;
                permission.pendingAction = null;
                ActivityCallback grantCallback = (ActivityCallback) permission.grantCallback;
                // The grant is recorded both in the manager's settings and in the settingsPrefs
                // shared preferences under settings_allow_use_vpn before the connect task runs.
                app.teltetor.VpnManager.getInstance().settings.vpnAllowed = true;
                ((MainActivity) grantCallback.activity).getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE).edit()
                        .putBoolean("settings_allow_use_vpn", true).apply();
                // The connect task runs synchronously on the calling thread, which is the main
                // thread when the action came through postAction.
                connectTask.run();
                return;
            }
            // Reached only when the host is finishing or destroyed: pending permission state is
            // dropped and the activity's connect tracker, if any, is reset.
            permission.requesting = false;
            permission.pendingAction = null;
            ConnectStateTracker tracker = ((MainActivity) ((ActivityCallback) permission.grantCallback).activity).connectTracker;
            if (tracker != null) {
                tracker.reset();
            }
        } else if (action instanceof ConnectAction) {
            ConnectAction ca = (ConnectAction) action;
            // The condition supplied with the action is checked first; when it is false the
            // connect is dropped before any state is read.
            if (!ca.condition.getAsBoolean()) return;
            VpnFlowState curState = (VpnFlowState) vpnState.get();
            // Only WAITING_AD and CONNECTED let the connect continue; every other state drops it.
            if (curState == VpnFlowState.WAITING_AD
                    || curState == VpnFlowState.CONNECTED) {
                // Keep handling
            } else {
                Objects.toString(curState);
                return;
            }
            // With the connect button enabled, the state is pushed as CONNECTED and the connect
            // proceeds; otherwise the state is set to IDLE and nothing else happens.
            if (Boolean.TRUE.equals(connectEnabled.get())) {
                stateSink.accept(VpnFlowState.CONNECTED);
                String cpTag = ca.action;
                MainActivity main = connectRef.activity;
                boolean showAdFlag = ca.showAd;
                String tagStr = cpTag;
                // s1 is the server of the bound state service, or null while no service is bound.
                HaloServer s1 = main.vpnServiceConnection.getService() != null ? main.vpnServiceConnection.getService().currentServer : null;
                // ConnectAction always sets action to "connect" in its constructor and the field
                // is final, so this check passes for every ConnectAction.
                if ("connect".equals(tagStr)) {
                    if (showAdFlag) {
                        AdCallback2 ea = main.adCallback;
                        AudioTimestampBuffer t = (AudioTimestampBuffer) ea.attempt;
                        // The attempt's session id ties the ad flow to this attempt; nothing
                        // happens if that attempt is no longer active, its ad was already shown or
                        // connects are blocked.
                        long now = t.sessionId;
                        if (!ea.isAttemptActive(main, now) || t.adShown || ea.isConnectBlocked(main)) return;
                        boolean inline = false;
                        // An inline ad is tried only while the global inlineAdShown flag is false;
                        // PostAdConnect carries the session id, callback, activity and server so
                        // the connect can continue after the ad.
                        if (!app.teltetor.VpnManager.getInstance().flagHolder.inlineAdShown.get()) {
                            AppRuntimeHelper appId = AppRuntimeHelper.getInstance();
                            if (appId.hasHighAd()) {
                                inline = appId.tryShowAd(
                                        new PostAdConnect(0, now, ea, main, s1),
                                        "homeToConnect");
                                // The attempt is checked again because showing the ad may have
                                // ended it; on success both the attempt and the global flag record
                                // that the ad was shown.
                                if (!ea.isAttemptActive(main, now)) return;
                                if (inline) {
                                    t.adShown = true;
                                    app.teltetor.VpnManager.getInstance().flagHolder.inlineAdShown.set(true);
                                }
                            }
                        }
                        if (!inline) {
                            // Without an inline ad, the connect goes ahead at once when an inline
                            // ad was shown earlier or the wait delay is zero or negative;
                            // otherwise the start time and duration are stored, the server is
                            // marked as waiting, a delayed connect is scheduled and the wait is
                            // logged.
                            long waitMs = AdCallback2.waitAdDelayMs(s1);
                            if (app.teltetor.VpnManager.getInstance().flagHolder.inlineAdShown.get()
                                    || waitMs <= 0L) {
                                ea.proceedConnect(main, false, now);
                            } else {
                                app.teltetor.VpnManager.getInstance().flagHolder.waitStartMs.set(java.lang.System.currentTimeMillis());
                                app.teltetor.VpnManager.getInstance().flagHolder.waitDurationMs.set(waitMs);
                                AdCallback2.markWaitingForAd(s1);
                                // Comparing requestMode with 10 avoids setting the waiting state
                                // and refreshing the UI again when it is already in that state.
                                if (app.teltetor.VpnManager.getInstance().requestMode != 10) {
                                    main.setConnectState(10);
                                    main.refreshConnectUi();
                                }
                                ea.scheduleWaitConnect(main, s1);
                                FirebaseAnalytics analytics = VpnAnalytics.analytics;
                                VpnAnalytics.logVpnEvent(new Bundle(), "vpn_wait_connected_ad");
                            }
                            return;
                        }
                        // Reached only after an inline ad was shown: the UI moves to state 6 and
                        // the activity is told that the connect ad is showing.
                        main.setConnectState(6);
                        main.refreshConnectUi();
                        main.onConnectAdShown();
                    } else {
                        AdCallback2 ea = main.adCallback;
                        // Without an ad the connect starts directly, tagged with the current
                        // attempt's session id.
                        ea.connectDirect(main, s1, ((AudioTimestampBuffer) ea.attempt).sessionId);
                    }
                }
            } else {
                stateSink.accept(VpnFlowState.IDLE);
            }
        } else if (action instanceof DisconnectAction) {
            // The disconnect works through a DispatchHolder of mode 13 wrapping the bound state
            // service, created once and cached on the activity; without a bound service there is
            // no holder and nothing is done.
            MainActivity main = mainRef.activity;
            int state = MainActivity.DEFAULT_STATE;
            VpnStateService vpnSvc = main.vpnServiceConnection.getService();
            DispatchHolder c = null;
            if (vpnSvc != null) {
                if (main.serviceController == null) {
                    main.serviceController = new DispatchHolder(13, vpnSvc, new VpnPermissionResultHandler(main));
                }
                c = main.serviceController;
            }
            if (c == null) return;
            VpnStateService ssI = (VpnStateService) c.first;
            // A V2Ray session whose engine and tunnel never started is cancelled outright.
            boolean isCancel = false;
            // isCancel becomes true only when every check agrees the V2Ray session never got
            // going: no live core, no live service instance, none of the checked start or stop
            // fields set, no engine, a zero use count, no failed teardown and an idle tunnel.
            if (ssI.y != null
                    && ssI.backendType == VpnStateService.BackendType.V2RAY
                    && !VpnStateService.coreAlive.get()) {
                AtomicLong coreGeneration = CoreLifecycle.nextProbeGeneration;
                if (!CoreLifecycle.isCoreRunning()) {
                    // Lock order is V2RayVpnService.lock, then the engine holder, then the tunnel
                    // lock; these fields are all read while lock is held.
                    synchronized (V2RayVpnService.lock) {
                        // A service reference that is null, cleared or marked destroyed counts as
                        // no live service.
                        Reference reference = V2RayVpnService.instanceRef;
                        V2RayVpnService service;
                        if ((reference == null || (service = (V2RayVpnService) reference.get()) == null || service.destroyed)
                                && !V2RayVpnService.w && V2RayVpnService.x == null
                                && V2RayVpnService.pendingStop.current == null && V2RayVpnService.B == null) {
                            EngineHolder engineHolder = V2RayVpnService.C;
                            boolean engineSet;
                            // The engine field is read under the holder's own lock, nested inside
                            // V2RayVpnService.lock in the order given above.
                            synchronized (engineHolder) {
                                engineSet = engineHolder.engine != null;
                            }
                            if (!engineSet && V2RayVpnService.vpnUseCount == 0 && !V2RayVpnService.nativeTeardownUnhealthy && !V2RayVpnService.coreStopFailed) {
                                TunStopSignal tunLifecycle = TProxyService.d;
                                TunNativeLifecycle.State tunState;
                                // The tunnel state is read under the tunnel lifecycle lock; only
                                // IDLE lets the disconnect count as a cancel.
                                synchronized (tunLifecycle.lock) {
                                    tunState = tunLifecycle.state;
                                }
                                isCancel = tunState == TunNativeLifecycle.State.IDLE;
                            }
                        }
                    }
                }
            }
            // This cleanup runs for every disconnect, cancel or not: the operation tracker is
            // reset if it still tracks this session, the probe is cancelled and the queued
            // callbacks on the service handler are removed.
            OperationTracker.resetIfCurrent(ssI.sessionId);
            V2RayVpnService.b(ssI.sessionId);
            ssI.cancelProbe();
            ssI.handler.removeCallbacks(ssI.t);
            VpnConnectionObservability observability = Telemetry.TELEMETRY;
            long sessionId = ssI.sessionId;
            // Counters change under the observability lock; teardownReported is reset here and
            // finished through onTeardownCompleted.
            synchronized (observability) {
                // Each teardown raises the epoch by one and restarts its timer from
                // elapsedRealtime, which is monotonic and not moved by wall-clock changes; the
                // attempt summary for this session is resolved under the same lock.
                observability.teardownEpoch += 1L;
                observability.teardownStartMs = SystemClock.elapsedRealtime();
                observability.teardownReported = false;
                observability.pendingAttempt = observability.resolveSummary(sessionId);
            }
            ssI.handler.removeCallbacks(ssI.strongSwanConnectTimeout);
            // The retry count is static on VpnStateService, so resetting it affects the service as
            // a whole and not only this session.
            VpnStateService.retryCount.set(0);
            ssI.C = true;
            // ClearErrorStateTask is posted to the service's handler rather than run inline, so it
            // runs in a later message of that handler.
            ssI.handler.post(new ClearErrorStateTask(ssI));
            ssI.stopBackend(false);
            // For a cancel the teardown is finished at once: C is set back to false, the teardown
            // is reported as cancel_before_engine_start, and the state becomes DISABLED with no
            // error for the current server.
            if (isCancel) {
                ssI.C = false;
                observability.onTeardownCompleted(ssI.sessionId, "cancel_before_engine_start");
                ssI.updateState(VpnStateService.BackendType.V2RAY, VpnStateService.State.DISABLED,
                        VpnStateService.ErrorState.NO_ERROR, ssI.currentServer, null);
            }
        }
    }

    /** Queues an action on the main looper; resume, disconnect and server actions replace their pending one. */
    public final void postAction(VpnAction action) {
        // Each of these three types overwrites its pending field and moves its runner to the end
        // of the queue, so two disconnects posted back to back lead to a single handleAction call
        // with the second one.
        if (action instanceof ResumeAction) {
            pendingRetry = action;
            handler.removeCallbacks(retryTask);
            handler.post(retryTask);
        } else if (action instanceof DisconnectAction) {
            pendingDisconnect = action;
            handler.removeCallbacks(disconnectTask);
            handler.post(disconnectTask);
        } else if (action instanceof ServerConnectAction) {
            pendingServer = action;
            handler.removeCallbacks(serverTask);
            handler.post(serverTask);
        } else {
            // Any other type, such as ConnectAction, gets a new DispatchTask on every post, so
            // these are neither merged nor removable through cancelPending.
            handler.post(new DispatchTask(15, this, action));
        }
    }
}
