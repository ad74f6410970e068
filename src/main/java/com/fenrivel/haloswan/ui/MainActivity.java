/*
 * Drives the main VPN screen by turning two inputs into the shared connect state held in
 * VpnManager.requestMode: the bound VpnStateService, which calls back through StateListener, and
 * the package-only com.halo.ray.action.activity broadcast. A connect tap asks for a fresh server
 * list, and its answer feeds the server switcher; a tap while a connect is active posts the
 * disconnect instead. Status drawing always rereads requestMode in updateUi, so code that changes
 * the mode calls setConnectState and then updateUi, and setState does both in one call. onResume,
 * onPause and onDestroy use the offer presenter, receiver and service binding that initData
 * creates, so initData has to have run before them.
 */
package com.fenrivel.haloswan.ui;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.room.j_2;

import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.base.BaseActivity;
import com.fenrivel.haloswan.ui.helper.TerminalRetryBarrier;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.ui.model.HaloServerTitle;
import com.fenrivel.haloswan.vpn.VpnFlowState;
import com.tencent.mmkv.MMKV;

import app.adapters.DispatchHolder;
import app.config.ServerRequestTask;
import app.network.NetworkInfo;
import app.result.ResultHolder;
import app.session.SessionInfo;
import app.ads.AdCallback2;
import app.glue.Callback;
import app.teltetor.ConnectStateTracker;
import app.core.DispatchConsumer;
import app.offer.state.OfferStateTask;
import app.permission.VpnPermissionHelper;
import app.task.ActionRunnable;
import app.teltetor.ServerSwitcher;
import app.teltetor.VpnManager;
import app.ui.handlers.MainActivityAction;
import app.ui.handlers.MainActivityTask;
import app.ui.handlers.VpnPermissionResultHandler;
import app.ui.handlers.VpnStatusSupplier;
import app.ui2.HaloCallbacks;
import app.connectflow.EligibilityCheck;
import app.vpn.action.ConnectAction;
import app.vpn.action.VpnActionDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.strongswan.android.logic.StateListener;
import org.strongswan.android.logic.VpnStateService;

/**
 * The main screen: the VPN status, the selected location and the connect control. The connect
 * state lives in VpnManager.requestMode: 4 off, 5 connecting, 6 connected, 10 waiting for the
 * connect ad.
 */
public class MainActivity extends BaseActivity implements StateListener {

    public static final int REQUEST_CODE = 0;
    public static final int SCREEN_STATE = 0;
    public static final int DEFAULT_STATE = 0;

    public Context activityContext;
    /**
     * Bound to the main looper, so posted actions run on the UI thread. uiHandler is the same
     * instance, so the removeCallbacksAndMessages(null) in onDestroy also clears anything posted
     * through that name.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Handler uiHandler = handler;
    /** Holds this screen while it lives; the VPN flow state reaches it through here. */
    public final AtomicReference<MainActivity> flowHolder = new AtomicReference<>();
    public final TerminalRetryBarrier retryBarrier = new TerminalRetryBarrier();
    /**
     * Cancelled in onDestroy together with the screen.
     */
    public final OfferStateTask offerTask = new OfferStateTask();
    /** Delay of the status refresh that follows a connect. */
    public long pendingTimeout = 1000L;
    /**
     * handleRetryOutcome acts only on an outcome whose id equals this value. It resets the value
     * to 0 once the outcome is READY or SERVER_FAILED.
     */
    public long pendingRequestId;
    public MMKV logManager;

    /** The bound VpnStateService, through getService(). */
    public final j_2 vpnServiceConnection = new j_2(this, 0);
    public ActivityResultLauncher<Intent> vpnPermissionLauncher;
    public VpnPermissionHelper vpnPermissionHelper;
    /**
     * stateChanged reports connections and failures to it, and its halted flag decides whether a
     * failed attempt ends in the off state.
     */
    public ServerSwitcher serverSwitcher;
    /** The controller of the bound service (VpnActionDispatcher makes it once). */
    public DispatchHolder serviceController;
    public VpnActionDispatcher actionBus;
    /** The screen that hands its context to the connect steps. */
    public BaseActivity hostActivity;
    /** The connect-ad attempt of the connect flow. */
    public final AdCallback2 adCallback = new AdCallback2();
    /** The disconnect flow's callback holder. */
    public final Callback callback = new Callback(message -> { });
    /** Reset when the VPN consent can't be asked. */
    public final ConnectStateTracker connectTracker = new ConnectStateTracker(this);
    /** The connect broadcasts of the VPN services (HaloBroadcaster, package only). */
    public final BroadcastReceiver vpnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onVpnBroadcast(intent);
        }
    };

    public View promptView;
    public View statusView;
    public TextView statusText;
    public TextView locationText;
    public TextView connectText;
    public View connectView;
    public ProgressBar progressView;
    /** The connected time. */
    public Chronometer taskRunner;
    /** The home offer banner. */
    public com.fenrivel.haloswan.ui.homeoffer.HomeOfferPresenter homeOfferPresenter;

    // ================================= Init =================================

    @Override
    public void setLayout() {
        setContentView(R.layout.activity_main);
    }

    @Override
    public void initViews() {
        activityContext = this;
        promptView = findViewById(R.id.tvPrompt);
        // statusView and statusText are the same tvStatus view held under two types: showStatus
        // changes its visibility and updateUi sets its text.
        statusView = findViewById(R.id.tvStatus);
        statusText = findViewById(R.id.tvStatus);
        locationText = findViewById(R.id.tvLocation);
        connectText = findViewById(R.id.tvConnect);
        connectView = findViewById(R.id.layoutConnect);
        progressView = findViewById(R.id.pbConnecting);
        taskRunner = findViewById(R.id.chronometer);
    }

    @Override
    public void bindListeners() {
        // The activity is the listener for both views, and onClick tells them apart by view id.
        findViewById(R.id.layoutSelect).setOnClickListener(this);
        connectView.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // Cleared again first thing in onDestroy, so the holder stops handing out the screen once
        // teardown begins.
        flowHolder.set(this);
        hostActivity = this;
        logManager = MMKV.defaultMMKV();
        // The activity result API allows registration only before the activity is started, so this
        // call must not move to a later callback such as onResume.
        vpnPermissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new VpnPermissionResultHandler(this));
        vpnPermissionHelper = new VpnPermissionHelper(this, vpnPermissionLauncher);
        serverSwitcher = new ServerSwitcher(new HaloCallbacks(this));
        // One handler instance fills three of the dispatcher's slots. The launcher above uses a
        // separate instance as its result callback.
        VpnPermissionResultHandler self = new VpnPermissionResultHandler(this);
        actionBus = new VpnActionDispatcher(new MainActivityTask(this, 0), self, self,
                new VpnStatusSupplier(this, 1), new DispatchConsumer(this, 12), self, new VpnStatusSupplier(this, 0));
        // BIND_AUTO_CREATE creates the service if it is not running. Until the binding completes,
        // getService() gives null, so stateChanged returns early and onVpnBroadcast skips its
        // service steps.
        bindService(new Intent(this, VpnStateService.class), vpnServiceConnection, Service.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter("com.halo.ray.action.activity");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. The receiver is unregistered
        // in onDestroy.
        ContextCompat.registerReceiver(this, vpnReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Any mode other than 5, 6 or 10 is reset to 4 here. For example, a stray 0 becomes 4,
        // while the 6 of a connection that is already up is kept when the screen is created again.
        if (VpnManager.getInstance().requestMode != 5 && VpnManager.getInstance().requestMode != 6
                && VpnManager.getInstance().requestMode != 10) {
            setConnectState(4);
        }
        homeOfferPresenter = new com.fenrivel.haloswan.ui.homeoffer.HomeOfferPresenter(this, new offerstate.OutcomeSupplier(this, 1));
        // Draws the location and the status once at the end of setup, before onResume draws them
        // again.
        finishSetup(this);
    }

    /** Shows the screen as its state stands once the setup is done. */
    public static void finishSetup(MainActivity activity) {
        activity.updateCurrentServerInfo();
        activity.updateUi();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The mode or the selected location may have changed while the screen was hidden, so both
        // are redrawn before the offer request. The active flag is set before the request and
        // cleared again in onPause.
        updateCurrentServerInfo();
        updateUi();
        homeOfferPresenter.active = true;
        homeOfferPresenter.requestOffer();
        homeOfferPresenter.scheduleRefresh();
    }

    @Override
    public void onPause() {
        // Switched off before super.onPause, so the presenter sees the screen as inactive from the
        // start of the pause.
        homeOfferPresenter.active = false;
        super.onPause();
    }

    /** The home offer shows only while the screen has the window focus: a gain or loss redraws it. */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        homeOfferPresenter.scheduleRefresh();
    }

    @Override
    public void onDestroy() {
        flowHolder.set(null);
        unregisterReceiver(vpnReceiver);
        // The listener is removed while the connection still hands out the service. After
        // unbindService this screen no longer reaches it.
        VpnStateService service = vpnServiceConnection.getService();
        if (service != null) {
            service.unregisterListener(this);
        }
        unbindService(vpnServiceConnection);
        offerTask.cancel();
        homeOfferPresenter.close();
        // Drops every pending post on the main-thread handler, including a queued ActionRunnable
        // disconnect, so none runs against a destroyed screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layoutSelect) {
            new MainActivityAction(this, 4).run();
        } else if (id == R.id.layoutConnect) {
            onConnectClicked();
        }
    }

    /** A location picked on the location screen. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object event) {
        if (event instanceof HaloServerTitle) {
            updateCurrentServerInfo();
        }
    }

    // ================================= Connect =================================

    /**
     * Hands the tap to the connect flow. When off, the server list is asked for again and its
     * answer starts the switcher on the selected location (ActionRunnable kind 6); otherwise the
     * disconnect runs (ActionRunnable kind 8).
     */
    public void onConnectClicked() {
        VpnManager manager = VpnManager.getInstance();
        // Modes 5, 6 and 10 all count as active, so a tap while the screen is still connecting or
        // waiting for the ad also takes the disconnect path.
        if (isConnectActive()) {
            handler.post(new ActionRunnable(8, manager.currentServer, this));
        } else {
            // Mode 5 is set before the list request starts. A second tap while the list loads
            // therefore takes the disconnect branch and does not start another request.
            showConnecting();
            // A person's tap starts a new attempt, whatever stopped the switcher before.
            serverSwitcher.resume();
            SessionInfo session = NetworkInfo.refreshSession();
            ServerRequestTask request = new ServerRequestTask(new ResultHolder(session), session);
            DispatchHolder done = new DispatchHolder(0, request, this);
            // The list is in: its servers are pinged and the best location's servers picked
            // (ServerListConsumer) before the connect runs.
            manager.pendingStore.startRequest(manager, 0, 0, false, false, new app.teltetor.ResultCallback() {
                @Override
                public void onSuccess(List list) {
                    session.finish();
                    // The holder gets its own copy of the list, or an empty one when the answer is
                    // null.
                    app.server.ServerListHelper.executeAsync(list, new app.base.TypedHolder(request, new ArrayList(list == null ? new ArrayList() : list), done, false));
                }

                @Override
                public void onFailure2(String message) {
                    // A failed list request ends in the same DispatchHolder that a successful
                    // connect would reach.
                    done.onFailure2(message);
                }
            });
        }
    }

    // ================================= VPN service =================================

    public void onServiceBound(VpnStateService service) {
        // stateChanged runs at once, so a state the service already had before the binding is
        // drawn without waiting for its next change.
        service.registerListener(this);
        stateChanged();
    }

    public void onServiceUnbound(VpnStateService service) {
        if (service != null) service.unregisterListener(this);
    }

    /**
     * The bound service's state: a connection is reported to the switcher (state 6 on the
     * screen), a failed attempt makes it try the next protocol or server, and DISABLED without an
     * error shows off; so does a failure once the switcher has stopped (every server tried).
     */
    @Override
    public void stateChanged() {
        VpnStateService service = vpnServiceConnection.getService();
        if (service == null) return;
        switch (service.currentState) {
            case CONNECTED:
                // A CONNECTED that arrives while the mode is already 6 is ignored. Repeated
                // CONNECTED callbacks therefore do not report the connection to the switcher
                // again.
                if (VpnManager.getInstance().requestMode != 6) {
                    serverSwitcher.onConnected(service.currentServer, service.stateDetail);
                    // The connect step (its ad, then the connected screen) runs once per session.
                    if (adCallback.attempt.sessionId != service.sessionId) {
                        adCallback.beginAttempt(this, service.sessionId);
                        actionBus.postAction(new ConnectAction(VpnManager.isVpnAdShown(),
                                new EligibilityCheck(adCallback, this, service.sessionId)));
                    }
                }
                break;
            case CONNECTING:
                // Only an inactive screen moves to 5. A 6 or a 10 is not pulled back to connecting
                // by a late CONNECTING.
                if (!isConnectActive()) setState(5);
                break;
            case DISABLED:
                if (service.errorState != VpnStateService.ErrorState.NO_ERROR) {
                    // A failure that carries no detail text is reported with the reason
                    // "connect_failed".
                    serverSwitcher.tryNextServer(service.stateDetail != null ? service.stateDetail : "connect_failed");
                    // While the switcher still has options left, the mode stays as it is and the
                    // next try runs on.
                    if (serverSwitcher.halted) setState(4);
                } else if (VpnManager.getInstance().requestMode == 6 || VpnManager.getInstance().requestMode == 10) {
                    setState(4);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keys of com.halo.ray.action.activity: 31 and 34 the core is starting, 61 the tunnel probe
     * passed, 32 and 62 the start or the probe failed, 41 the core stopped.
     */
    public void onVpnBroadcast(Intent intent) {
        VpnStateService service = vpnServiceConnection.getService();
        // A broadcast without a key reads as 0, which falls to the default branch and is ignored.
        int key = intent.getIntExtra("key", 0);
        // When the intent has no server extra, this is null and is passed on unchanged.
        HaloServer server = (HaloServer) intent.getSerializableExtra("halo_server");
        switch (key) {
            case 31:
            case 34:
                if (!isConnectActive()) setState(5);
                break;
            case 61:
                // The passed probe is written to the bound service as a V2RAY CONNECTED state with
                // no error. Without a bound service the broadcast is dropped.
                if (service != null) {
                    service.updateState(VpnStateService.BackendType.V2RAY, VpnStateService.State.CONNECTED,
                            VpnStateService.ErrorState.NO_ERROR, server, null);
                }
                break;
            case 32:
            case 62:
                if (service != null) {
                    // The broadcast key and its content text are passed along with the server.
                    // Without a bound service the failure is dropped.
                    service.failConnection(key, server, intent.getStringExtra("content"));
                }
                break;
            case 41:
                // Redraws only: the stop does not change requestMode here.
                updateUi();
                break;
            default:
                break;
        }
    }

    public boolean isConnectActive() {
        int mode = VpnManager.getInstance().requestMode;
        return mode == 5 || mode == 6 || mode == 10;
    }

    /**
     * Writes the shared mode without redrawing. Callers that need the screen updated use setState.
     */
    public void setConnectState(int state) {
        VpnManager.getInstance().requestMode = state;
    }

    public void setState(int state) {
        setConnectState(state);
        updateUi();
    }

    public void updateState(int state) {
        setState(state);
    }

    public void onFlowState(VpnFlowState state) {
        // CONNECTING and WAITING_AD both map to 5, not 10. Any flow state not named here leaves
        // the mode unchanged.
        if (state == VpnFlowState.CONNECTED) {
            setState(6);
        } else if (state == VpnFlowState.CONNECTING || state == VpnFlowState.WAITING_AD) {
            setState(5);
        } else if (state == VpnFlowState.IDLE) {
            setState(4);
        }
    }

    public void showLoading() {
        progressView.setVisibility(View.VISIBLE);
    }

    public void showConnecting() {
        setConnectState(5);
        updateUi();
    }

    public void showNotice() {
        promptView.setVisibility(View.VISIBLE);
    }

    public void showStatus() {
        statusView.setVisibility(View.VISIBLE);
        updateUi();
    }

    public void onVpnAccepted() {
        getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE).edit().putBoolean("settings_allow_use_vpn", true).apply();
    }

    /** Starts the connected-time display; a negative base means now. */
    public void startTimer(long base) {
        taskRunner.setBase(base < 0 ? SystemClock.elapsedRealtime() : base);
        taskRunner.setVisibility(View.VISIBLE);
    }

    public void handleDisconnect() {
        taskRunner.stop();
        taskRunner.setVisibility(View.GONE);
        setState(4);
    }

    public void onConnectAdShown() {
        updateUi();
    }

    public void refreshConnectUi() {
        updateUi();
    }

    public void updateVpnUi(boolean on) {
        if (!on) {
            // handleDisconnect already redraws through setState(4), so the off path draws twice;
            // the on path only redraws.
            handleDisconnect();
        }
        updateUi();
    }

    public void updateProgressBar() {
        int mode = VpnManager.getInstance().requestMode;
        // Connecting (5) and waiting for the connect ad (10) both show the spinner; every other
        // mode hides it.
        progressView.setVisibility(mode == 5 || mode == 10 ? View.VISIBLE : View.GONE);
    }

    public void updateSpeedDisplay() {
        boolean connected = VpnManager.getInstance().requestMode == 6;
        taskRunner.setVisibility(connected ? View.VISIBLE : View.GONE);
    }

    public void setupRealTimeSpeedMonitoring(HaloServer server) {
        // The timer starts only in mode 6, and then it counts from the current time.
        if (VpnManager.getInstance().requestMode == 6) {
            startTimer(-1L);
            taskRunner.start();
        }
    }

    public void showToast(int state) {
        // The toast shows the status text of the given mode, for example main_connecting for both
        // 5 and 10.
        int text = statusTextRes(state);
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void applySelectedServer(HaloServer server) {
        VpnManager.getInstance().setServer(server);
        updateCurrentServerInfo();
    }

    public void onServerMissing() {
        setState(4);
    }

    public void onServersUnavailable() {
        setState(4);
    }

    public void refreshServerSelection() {
        updateCurrentServerInfo();
    }

    public List filterServers(List servers) {
        return servers;
    }

    /** The start time of a disconnect. */
    public long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static List toMutableList(List list) {
        return new ArrayList(list);
    }

    public void onConnectStarted() {
        updateUi();
    }

    // ================================= Retry barrier =================================

    public static void clearPending() {
    }

    public void setStatus(int status) {
        updateUi();
    }

    public void refresh() {
        updateCurrentServerInfo();
        updateUi();
    }

    public void onRetryOutcome(long requestId, TerminalRetryBarrier.Outcome outcome) {
        handleRetryOutcome(requestId, outcome);
    }

    public void handleRetryOutcome(long requestId, TerminalRetryBarrier.Outcome outcome) {
        // An outcome for any other request id is ignored. Outcomes other than READY and
        // SERVER_FAILED keep the id, so a later outcome for the same request still counts.
        if (requestId != pendingRequestId) return;
        if (outcome == TerminalRetryBarrier.Outcome.READY) {
            pendingRequestId = 0L;
            refresh();
        } else if (outcome == TerminalRetryBarrier.Outcome.SERVER_FAILED) {
            pendingRequestId = 0L;
            setState(4);
        }
    }

    // ================================= Drawing =================================

    public static int statusTextRes(int state) {
        // For example, 10 gives main_connecting like 5, 6 gives main_connected, and 4 or any
        // unknown mode gives main_disconnected.
        switch (state) {
            case 5:
            case 10:
                return R.string.main_connecting;
            case 6:
                return R.string.main_connected;
            default:
                return R.string.main_disconnected;
        }
    }

    public void updateUi() {
        int mode = VpnManager.getInstance().requestMode;
        statusText.setText(statusTextRes(mode));
        connectText.setText(isConnectActive() ? R.string.main_disconnect : R.string.main_connect);
        // For example, mode 6 gives main_connect_on, 5 or 10 gives main_connect_busy, and 4 gives
        // main_connect_off.
        int color = mode == 6 ? R.color.main_connect_on : (mode == 5 || mode == 10) ? R.color.main_connect_busy : R.color.main_connect_off;
        // mutate() gives this view its own drawable state, so the tint does not spread to other
        // views that share the same background resource.
        connectView.getBackground().mutate().setTint(getColor(color));
        updateProgressBar();
        updateSpeedDisplay();
    }

    /** The selected location, or the best location while none is chosen. */
    public void updateCurrentServerInfo() {
        HaloServerTitle title = VpnManager.getInstance().currentTitle;
        // A null title and an empty title both show the best-location text.
        if (title == null || title.isEmpty()) {
            locationText.setText(R.string.main_best_location);
        } else {
            locationText.setText(title.getTitle());
        }
    }
}
