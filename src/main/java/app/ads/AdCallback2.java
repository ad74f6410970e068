package app.ads;

import android.os.SystemClock;

import com.fenrivel.haloswan.ui.MainActivity;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.ui.model.HaloServerRemote;
import com.fenrivel.haloswan.vpn.VpnFlowState;

import org.strongswan.android.logic.VpnStateService;

import app.connectflow.AudioTimestampBuffer;
import app.connectflow.PostAdConnect;
import app.remote2.RemoteConfigManager;
import app.teltetor.AppRuntimeHelper;
import app.teltetor.VpnManager;

/**
 * The connect ad of the main screen (MainActivity.adCallback), driven by the ConnectAction branch
 * of VpnActionDispatcher. Once the VPN is up, the screen shows connected at once, after the ad
 * ("homeToConnect") closes, or after waiting up to the remote ikWait/vlWait seconds for an ad to
 * load (state 10). Each connect is one attempt; a newer attempt, a disconnect or a closed screen
 * makes the older attempt's callbacks do nothing.
 */
public final class AdCallback2 {
    /** How often the wait looks for a loaded ad. */
    public static final long WAIT_POLL_MS = 500L;

    /** The current attempt; before the first connect an ended one. */
    public volatile AudioTimestampBuffer attempt;
    /** The wait posted by scheduleWaitConnect, removed once its attempt connects or ends. */
    public Runnable pendingWait;

    public AdCallback2() {
        AudioTimestampBuffer none = new AudioTimestampBuffer(-1L);
        none.finished = true;
        attempt = none;
    }

    /** Starts the attempt of the VPN session sessionId (VpnStateService.sessionId); the earlier one ends. */
    public AudioTimestampBuffer beginAttempt(MainActivity main, long sessionId) {
        cancelWait(main);
        attempt.finished = true;
        AudioTimestampBuffer next = new AudioTimestampBuffer(sessionId);
        attempt = next;
        return next;
    }

    /** Whether sessionId is the current attempt, its connect has not run and the screen is still there. */
    public boolean isAttemptActive(MainActivity main, long sessionId) {
        AudioTimestampBuffer current = attempt;
        return current.sessionId == sessionId && !current.finished && !main.isFinishing() && !main.isDestroyed();
    }

    /** No connect may follow: the service is not bound, or the VPN is stopping or stopped. */
    public boolean isConnectBlocked(MainActivity main) {
        VpnStateService service = main.vpnServiceConnection.getService();
        return service == null || service.flowState == VpnFlowState.DISCONNECTING || service.flowState == VpnFlowState.IDLE;
    }

    /** The connect of the attempt sessionId on the service's current server. */
    public void proceedConnect(MainActivity main, boolean afterAd, long sessionId) {
        VpnStateService service = main.vpnServiceConnection.getService();
        completeConnect(main, service != null ? service.currentServer : null, sessionId, afterAd);
    }

    /** The connect of the attempt sessionId without an ad. */
    public void connectDirect(MainActivity main, HaloServer server, long sessionId) {
        completeConnect(main, server, sessionId, false);
    }

    /**
     * Runs once per attempt, and not after a disconnect: the screen shows connected (6) with its
     * timer, and the connect result of the server becomes 6.
     */
    public void completeConnect(MainActivity main, HaloServer server, long sessionId, boolean afterAd) {
        if (!isAttemptActive(main, sessionId)) {
            return;
        }
        AudioTimestampBuffer current = attempt;
        current.finished = true;
        current.adShown |= afterAd;
        cancelWait(main);
        if (isConnectBlocked(main)) {
            return;
        }
        VpnManager.getInstance().updateConnectStep(6, server);
        main.setConnectState(6);
        main.refreshConnectUi();
        main.setupRealTimeSpeedMonitoring(server);
    }

    /**
     * Waits waitAdDelayMs(server) for a connect ad: one that loads meanwhile is shown and the
     * connect follows its close; at the end of the wait the connect runs without one.
     */
    public void scheduleWaitConnect(MainActivity main, HaloServer server) {
        AudioTimestampBuffer current = attempt;
        long sessionId = current.sessionId;
        long deadline = SystemClock.elapsedRealtime() + waitAdDelayMs(server);
        cancelWait(main);
        Runnable wait = new Runnable() {
            @Override
            public void run() {
                if (!isAttemptActive(main, sessionId) || isConnectBlocked(main)) {
                    return;
                }
                if (AppRuntimeHelper.hasHighAd() && AppRuntimeHelper.tryShowAd(
                        new PostAdConnect(0, sessionId, AdCallback2.this, main, server), "homeToConnect")) {
                    current.adShown = true;
                    pendingWait = null;
                    main.setConnectState(6);
                    main.refreshConnectUi();
                    main.onConnectAdShown();
                    return;
                }
                if (SystemClock.elapsedRealtime() >= deadline) {
                    completeConnect(main, server, sessionId, false);
                    return;
                }
                main.handler.postDelayed(this, WAIT_POLL_MS);
            }
        };
        pendingWait = wait;
        main.handler.postDelayed(wait, WAIT_POLL_MS);
    }

    public void cancelWait(MainActivity main) {
        Runnable wait = pendingWait;
        if (wait != null) {
            main.handler.removeCallbacks(wait);
            pendingWait = null;
        }
    }

    /** The wait for a connect ad: the remote vlWait seconds for Xray servers, ikWait for the others; 0 without remote config. */
    public static long waitAdDelayMs(HaloServer server) {
        HaloServerRemote remote = RemoteConfigManager.loadRemote();
        if (remote == null || server == null) {
            return 0L;
        }
        int seconds = VpnStateService.o(server) ? remote.vlWait : remote.ikWait;
        return seconds * 1000L;
    }

    /** The connect result of the server becomes 10, waiting for the connect ad. */
    public static void markWaitingForAd(HaloServer server) {
        VpnManager.getInstance().updateConnectStep(10, server);
    }
}
