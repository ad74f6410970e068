/*
 * Runs one deferred action chosen by kind, with payload and target typed as that action needs.
 * Kind 6 starts a VPN connection through the server switcher once a request task allows it. Kind 7
 * logs and opens an app update, and kind 8 begins a disconnect, which for non-paid access shows an
 * ad first. Any other kind does nothing. State is shared with the UI through the VpnManager
 * singleton and MainActivity fields.
 */
package app.task;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import app.config.ActionCallback;
import app.config.ServerRequestTask;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenrivel.haloswan.base.BaseActivity;
import com.fenrivel.haloswan.ui.MainActivity;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.vpn.VpnFlowState;

import app.adapters.DispatchHolder;
import app.callbacks.VpnAnalytics;
import app.disconnect.DisconnectAdCallback;
import app.disconnect.DisconnectTimeoutTask;
import app.teltetor.AppRuntimeHelper;
import app.teltetor.ServerSwitcher;
import app.teltetor.VpnManager;
import app.ui.handlers.MainActivityTask;
import app.glue.Callback;

import java.util.List;

import org.strongswan.android.logic.VpnStateService;

public final class ActionRunnable implements Runnable {
    /**
     * Selects the action in run: 6, 7 or 8. Any other value makes run return without doing
     * anything.
     */
    public final int kind;
    /**
     * Its type depends on kind: an optional server list for 6, an update target string for 7, and
     * a HaloServer for 8.
     */
    public final Object payload;
    /**
     * A DispatchHolder pairing a ServerRequestTask with a MainActivity for kind 6, and the
     * MainActivity itself for kinds 7 and 8.
     */
    public final Object target;

    public ActionRunnable(int kind, Object payload, Object target) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
    }

    /**
     * Proceeds only when the request task's tryRunOnce accepts a MainActivityTask. When it
     * refuses, nothing changes.
     */
    private final void connectToServers() {
        if (((ServerRequestTask) ((DispatchHolder) this.target).first).tryRunOnce(new MainActivityTask(((MainActivity) ((DispatchHolder) this.target).second), 4))) {
            // Null when the activity has no bound service.
            VpnFlowState vpnFlowState = ((MainActivity) ((DispatchHolder) this.target).second).vpnServiceConnection.getService() != null ? ((MainActivity) ((DispatchHolder) this.target).second).vpnServiceConnection.getService().flowState : null;
            ServerSwitcher serverSwitcher = ((MainActivity) ((DispatchHolder) this.target).second).serverSwitcher;
            // A missing switcher counts as halted, so connect is never reached with a null
            // switcher.
            boolean halted = serverSwitcher == null || serverSwitcher.halted;
            String valueOf = String.valueOf(vpnFlowState);
            // If the service is disconnecting or the switcher is halted or absent, the attempt ends
            // with connect state 4 and a UI refresh. No connection starts.
            if (((MainActivity) ((DispatchHolder) this.target).second).vpnServiceConnection.getService() != null && vpnFlowState == VpnFlowState.DISCONNECTING) {
                VpnManager.getInstance().flagOn.set(false);
                ((MainActivity) ((DispatchHolder) this.target).second).setConnectState(4);
                ((MainActivity) ((DispatchHolder) this.target).second).updateUi();
                return;
            } else if (halted) {
                VpnManager.getInstance().flagOn.set(false);
                ((MainActivity) ((DispatchHolder) this.target).second).setConnectState(4);
                ((MainActivity) ((DispatchHolder) this.target).second).updateUi();
                return;
            } else {
                // flagOn is cleared on every path past the request check, whether or not a
                // connection starts.
                VpnManager.getInstance().flagOn.set(false);
                List<HaloServer> usefulServers;
                // With connectType 0 the manager's useful servers are always used. Otherwise the
                // current title's list wins, then the payload list, and finally the manager's
                // list. For example, a non-zero type with no current title and a null payload
                // falls back to getUsefulServers.
                if (VpnManager.getInstance().connectType == 0) {
                    usefulServers = VpnManager.getInstance().getUsefulServers();
                } else if (VpnManager.getInstance().currentTitle == null || VpnManager.getInstance().currentTitle.usefulHaloServers == null) {
                    List<HaloServer> list = (List) this.payload;
                    usefulServers = list == null ? VpnManager.getInstance().getUsefulServers() : list;
                } else {
                    usefulServers = VpnManager.getInstance().currentTitle.usefulHaloServers;
                }
                List filtered = ((MainActivity) ((DispatchHolder) this.target).second).filterServers(usefulServers);
                // A null filter result ends the attempt without setting a connect state or the
                // pending flag.
                if (filtered != null) {
                    List modifiableList = MainActivity.toMutableList(filtered);
                    modifiableList.size();
                    ServerSwitcher serverSwitcher2 = ((MainActivity) ((DispatchHolder) this.target).second).serverSwitcher;
                    // The connect call runs under the switcher's monitor, so it cannot overlap
                    // other code that locks the same switcher.
                    synchronized (serverSwitcher2) {
                        serverSwitcher2.connect(true, false, modifiableList);
                    }
                    // Marks the connection as pending in shared state before the activity is told
                    // it started.
                    VpnManager.getInstance().connState.connectPending = true;
                    ((MainActivity) ((DispatchHolder) this.target).second).onConnectStarted();
                    return;
                }
                return;
            }
        }
    }

    @Override
    public final void run() {
        // The kind selects which deferred action runs on payload and target.
        int i = this.kind;
        switch (i) {
            case 6:
                connectToServers();
                return;
            case 7:
                FirebaseAnalytics firebaseAnalytics = VpnAnalytics.analytics;
                // The event is logged before any navigation, even when the payload is null.
                VpnAnalytics.logEventWithDomain(new Bundle(), "app_force_update");
                BaseActivity baseActivity = (MainActivity) this.target;
                String updateTarget = (String) this.payload;
                if (updateTarget != null) {
                    // A target starting with http opens directly as a web link. Any other target
                    // is treated as a package id: the market link is tried first, and the store
                    // web page only if no activity handles that link.
                    if (updateTarget.startsWith("http")) {
                        baseActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(updateTarget)));
                    } else {
                        try {
                            baseActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=".concat(updateTarget))));
                        } catch (ActivityNotFoundException e) {
                            baseActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=".concat(updateTarget))));
                        }
                    }
                }
                // The force-update callback runs after the navigation attempt, including when the
                // payload was null.
                ActionCallback.getInstance().getClass();
                ActionCallback.onForceUpdate();
                return;
            case 8:
                VpnFlowState vpnFlowState = VpnFlowState.DISCONNECTING;
                MainActivity mainActivity = (MainActivity) this.target;
                Callback callback = mainActivity.callback;
                HaloServer haloServer = (HaloServer) this.payload;
                // Shared completion step: it runs at once for paid access, and on the ad path
                // below only when no ad was shown.
                RefreshTask refreshTask = new RefreshTask(this, 7);
                callback.getClass();
                boolean[] handled;
                // Paid access sets the service to disconnecting and completes immediately, with no
                // ad and no pending flag.
                if (VpnManager.getInstance().isPaidAccess()) {
                    if (mainActivity.vpnServiceConnection.getService() != null) {
                        mainActivity.vpnServiceConnection.getService().setFlowState(vpnFlowState);
                    }
                    refreshTask.run();
                } else {
                    if (mainActivity.vpnServiceConnection.getService() != null) {
                        mainActivity.vpnServiceConnection.getService().setFlowState(vpnFlowState);
                    }
                    // disconnectPending is set before the ad attempt, so shared state records the
                    // disconnect while the ad may be on screen.
                    VpnManager.getInstance().connState.disconnectPending = true;
                    final long startTime = mainActivity.getCurrentTime();
                    // The single-element array is shared by the timeout task, the ad callback and
                    // the check below, so each can see whether the disconnect was already handled.
                    handled = new boolean[]{false};
                    DisconnectTimeoutTask timeoutTask = new DisconnectTimeoutTask(handled, mainActivity, startTime, haloServer, 0);
                    DisconnectAdCallback adCallback = new DisconnectAdCallback(handled, mainActivity, startTime, timeoutTask, haloServer);
                    AppRuntimeHelper.getInitHolder().getClass();
                    boolean shown = AppRuntimeHelper.tryShowAd(adCallback, "homeToDisconnect");
                    if (shown) {
                        Handler handler = mainActivity.handler;
                        if (handler != null) {
                            // When an ad is shown, the timeout task is scheduled 30000 ms (30 s)
                            // later, but only if the activity has a handler.
                            handler.postDelayed(timeoutTask, 30000);
                        }
                    }
                    // When no ad is shown and nothing has handled the disconnect yet, this path
                    // marks it handled and completes at once.
                    if (!(shown || handled[0])) {
                        handled[0] = true;
                        VpnStateService.coreAlive.get();
                        VpnStateService.rayVpnServiceRunning.get();
                        refreshTask.run();
                    }
                }
                return;
        }
    }
}
