/*
 * Routes callbacks from several sources through one holder: kind names the role, and first and
 * second hold that role's two collaborators. As a ResultListener it hands a home-offer result or
 * error to the repository's finishRequest for the pending request. The other methods either cancel
 * a VPN state service's queued callbacks and schedule a connect for a chosen server, or finish a
 * server-list request and post the list to the main activity's UI handler. Each method casts first
 * and second to the types its role expects, so calling it on a holder built for another role
 * throws ClassCastException.
 */
package app.adapters;

import android.content.Context;

import app.config.DelayedTask;
import app.config.ServerRequestTask;
import app.config.ServiceRunnable;

import com.fenrivel.haloswan.auth.nativeflow.JalsaNoError;
import com.fenrivel.haloswan.ui.MainActivity;
import com.fenrivel.haloswan.ui.model.HaloServer;

import java.util.List;

import app.billing2.ResultListener;
import app.billing2.HomeOffer;
import app.billing2.HomeOfferRepository;
import app.billing2.PendingRequest;

import org.strongswan.android.logic.VpnStateService;

import app.teltetor.ResultCallback;
import app.teltetor.ServerSwitcher;
import app.teltetor.VpnManager;

import app.ui.handlers.VpnPermissionResultHandler;

import app.telemetry.Telemetry;

import app.result.ResultHolder;
import app.task.ActionRunnable;

/**
 * One object plays many roles, chosen by kind. What first and second hold depends on kind, so a
 * method only works on a holder built by the constructor for that role. (The library roles stand
 * in leftout/app/adapters/DispatchHolder.java.)
 */
public class DispatchHolder implements ResultListener, ResultCallback {

    /**
     * Set only by the constructors; no method here reads it.
     */
    public final int kind;
    public Object first;
    public Object second;

    public DispatchHolder(char marker, int kind) {
        this.kind = kind;
    }

    /**
     * Error role: kind 4, with the error code in first and nothing in second.
     */
    public static DispatchHolder forError(JalsaNoError.Code code) {
        return new DispatchHolder(4, code, null);
    }

    public DispatchHolder(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    // Same as above, with the two values given in reverse order.
    public DispatchHolder(int kind, Object second, Object first, boolean reversed) {
        this.kind = kind;
        this.second = second;
        this.first = first;
    }

    /**
     * Both outcomes close the same pending request: the repository gets exactly one of result or
     * error, with the other passed as null.
     */
    @Override
    public void onSuccess(HomeOffer result) {
        ((HomeOfferRepository) second).finishRequest((PendingRequest) first, result, null);
    }

    @Override
    public void onError(Throwable error) {
        ((HomeOfferRepository) second).finishRequest((PendingRequest) first, null, error);
    }

    public void onServerSelected(Context context, HaloServer server) {
        VpnStateService service = (VpnStateService) this.first;
        if (server != null) {
            // Callbacks still queued on the service's handler from an earlier attempt are removed
            // first, so a stale timeout cannot fire against the new server.
            DelayedTask pending = service.pendingTimeout;
            if (pending != null) {
                service.handler.removeCallbacks(pending);
                service.pendingTimeout = null;
            }
            service.cancelProbe();
            service.watchedSession = -1L;
            service.handler.removeCallbacks(service.strongSwanConnectTimeout);
            service.handler.removeCallbacks(service.t);
            ServiceRunnable scheduled = service.y;
            if (scheduled != null) {
                service.handler.removeCallbacks(scheduled);
                service.y = null;
            }
            boolean flag = VpnStateService.o(server);
            service.c(server, flag);
            Telemetry.TELEMETRY.registerPending(service.sessionId, server);
            service.handler.post(new org.strongswan.android.logic.StatusNotifier(service, server));
            // The runnable is stored on the service so a later selection can cancel it; it runs
            // 500 ms later, after the status notifier posted just before it.
            ServiceRunnable runnable = service.y = new ServiceRunnable(service, flag, context, server);
            service.handler.postDelayed(runnable, 500L);
        }
        // This runs even when server is null: the switcher still receives the service's session
        // id, under the switcher's own lock.
        VpnPermissionResultHandler scope = (VpnPermissionResultHandler) this.second;
        long elapsedRealtime = ((VpnStateService) this.first).sessionId;
        ServerSwitcher switcher = scope.activity.serverSwitcher;
        if (switcher != null) {
            synchronized (switcher) {
                switcher.latency = elapsedRealtime;
            }
        }
    }

    @Override
    public void onSuccess(List list) {
        if (list != null) {
            list.size();
        }
        MainActivity activity = (MainActivity) this.second;
        // The request's server list is in: its session is finished, so the connect may run once.
        ((ResultHolder) ((ServerRequestTask) this.first).target).session.finish();
        activity.uiHandler.post(new ActionRunnable(6, list, this));
    }

    @Override
    public void onFailure2(String message) {
        MainActivity ss = (MainActivity) this.second;
        ServerRequestTask task = (ServerRequestTask) this.first;
        // A stale request returns here, so it cannot clear the fetching flag of a newer one; a
        // current one clears it and moves the activity to state 4.
        if (!task.isCurrent()) {
            return;
        }
        VpnManager.getInstance().fetching.set(false);
        ss.updateState(4);
        ss.onServersUnavailable();
    }
}
