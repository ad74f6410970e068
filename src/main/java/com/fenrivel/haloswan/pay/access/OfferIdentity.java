package com.fenrivel.haloswan.pay.access;

import android.os.Looper;

import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.ui.model.HaloServerShort;

import java.util.ArrayList;
import java.util.List;

import api.ApiResponse;
import app.callback.TaskCallback;

/**
 * Callback of one VIP list request (VpnAccessGrantManager.loadVipServers): it carries the auth
 * epoch, scope, grant and grant expiry as they were at request time, and hands the answer to the
 * manager on the main thread.
 */
public final class OfferIdentity implements TaskCallback {
    public final VpnAccessGrantManager manager;
    public final long epoch;
    public final String scope;
    public final String grant;
    public final long grantExpiry;
    /** elapsedRealtime when the request was sent. */
    public final long requestedAt;
    /** The key sent with the request. */
    public final String text;

    public OfferIdentity(VpnAccessGrantManager manager, long epoch, String scope, String grant, long grantExpiry,
            long requestedAt, String text) {
        this.manager = manager;
        this.epoch = epoch;
        this.scope = scope;
        this.grant = grant;
        this.grantExpiry = grantExpiry;
        this.requestedAt = requestedAt;
        this.text = text;
    }

    /** The reply's data is a HaloServerShort list; entries that do not parse are skipped. */
    @Override
    public void notifyResult(Object result, ApiResponse status) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            manager.mainHandler.post(() -> notifyResult(result, status));
            return;
        }
        ArrayList servers = new ArrayList();
        if (result instanceof List) {
            for (Object item : (List) result) {
                if (item == null) {
                    continue;
                }
                HaloServer server = ((HaloServerShort) item).parseServer();
                if (server != null) {
                    servers.add(server);
                }
            }
        }
        manager.onVipServersLoaded(this, servers, status == null ? null : status.key);
    }

    @Override
    public void notifyStarted(ApiResponse status) {
    }

    @Override
    public void notifyFailed(ApiResponse status, Throwable error) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            manager.mainHandler.post(() -> notifyFailed(status, error));
            return;
        }
        manager.onVipServersFailed(this);
    }
}
