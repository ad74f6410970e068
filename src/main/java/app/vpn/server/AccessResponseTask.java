/*
 * Applies a grant server's reply to the VpnAccessGrantManager reached through the poll callback. A
 * reply is dropped unless its version still equals the manager's requestSeq. Otherwise the
 * in-flight state is cleared. A changed requestGuard epoch reschedules retryRunnable, and stale
 * grant parameters trigger recoverGrantState. Any other reply is dispatched by HTTP status and the
 * body's "code" field to grant, backoff or clear operations, and then runPendingRecheck runs.
 */
package app.vpn.server;

import android.os.Handler;

import org.json.JSONObject;

import app.authflow.PollCallback;
import app.retry.RetryState;
import com.fenrivel.haloswan.pay.access.VpnAccessGrantManager;

public final class AccessResponseTask implements Runnable {
    public final PollCallback request;
    public final long version;
    public final String sku;
    public final long expiry;
    public final String orderId;
    public final int statusCode;
    public final String body;

    public AccessResponseTask(PollCallback request, long version, String sku, long expiry, String orderId, int statusCode, String body) {
        this.request = request;
        this.version = version;
        this.sku = sku;
        this.expiry = expiry;
        this.orderId = orderId;
        this.statusCode = statusCode;
        this.body = body;
    }

    @Override
    public final void run() {
        final PollCallback pollTask = this.request;
        final long responseVersion = this.version;
        final String grantSkuItem = this.sku;
        final long grantTimeItem = this.expiry;
        final String grantOrderItem = this.orderId;
        final int statusCode = this.statusCode;
        final String body = this.body;

        VpnAccessGrantManager accessGrantManager = (VpnAccessGrantManager) pollTask.manager;
        // A mismatch means a newer request was sent; returning here keeps a stale reply from
        // clearing that newer request's in-flight state.
        if (responseVersion != accessGrantManager.requestSeq) {
            return;
        }
        accessGrantManager.requestInFlight.set(false);
        accessGrantManager.inFlightCall = null;
        RetryState retryState = accessGrantManager.requestGuard;
        if (accessGrantManager.requestGuardEpoch != retryState.epoch) {
            // A newer grant epoch started meanwhile; retry shortly
            Handler handler = accessGrantManager.mainHandler;
            AccessTask retryRunnable = accessGrantManager.retryRunnable;
            // Removing first keeps at most one queued copy of the retry, which fires 300 ms later.
            handler.removeCallbacks(retryRunnable);
            handler.postDelayed(retryRunnable, 300L);
            return;
        }
        if (!accessGrantManager.isGrantRequestCurrent(grantTimeItem, grantSkuItem, grantOrderItem)) {
            accessGrantManager.recoverGrantState();
            return;
        }
        // The finally covers only this try, so runPendingRecheck runs after every dispatch or
        // parse failure but not after the three early returns above.
        try {
            JSONObject jSONObject;
            // An empty body becomes an empty object, so errCode is "", and a 202, 400 or 403
            // without a code falls through to backoffRetry.
            if (body.isEmpty()) {
                jSONObject = new JSONObject();
            } else {
                jSONObject = new JSONObject(body);
            }
            String errCode = jSONObject.optString("code", "");
            if (statusCode == 200) {
                accessGrantManager.applyGrantResponse(jSONObject, grantSkuItem);
            } else if (statusCode == 202 && "ENTITLEMENT_PENDING".equals(errCode)) {
                accessGrantManager.clearPendingGrant();
                accessGrantManager.retryCount = 0;
                int waitSeconds = jSONObject.optInt("retry_after_seconds", 30);
                // The server's wait is clamped to 10..300 s: 5 gives 10 000 ms, 600 gives 300 000
                // ms, and a missing field gives 30 000 ms.
                accessGrantManager.scheduleBackoff((long)Math.max(10, Math.min(300, waitSeconds)) * 1000L);
            } else if (statusCode == 403 && "NO_ENTITLEMENT".equals(errCode)) {
                accessGrantManager.grantIdentity = grantSkuItem;
                // Stores a deadline 1 800 000 ms (30 minutes) after now.
                accessGrantManager.pendingGrantExpiresAt = System.currentTimeMillis() + 1800000L;
                accessGrantManager.clearAccessGrant();
                accessGrantManager.resetBackoff();
            } else if (statusCode == 429) {
                int waitSeconds = jSONObject.optInt("retry_after_seconds", 30);
                accessGrantManager.scheduleBackoff((long)Math.max(10, Math.min(300, waitSeconds)) * 1000L);
            } else if (statusCode == 400 && "INVALID_CLIENT".equals(errCode) || statusCode == 403 && "CLIENT_SESSION_MISMATCH".equals(errCode)) {
                accessGrantManager.clearPendingGrant();
                accessGrantManager.clearAccessGrant();
                accessGrantManager.resetBackoff();
            } else {
                accessGrantManager.backoffRetry();
            }
        }
        catch (Exception ex) {
            // Malformed JSON, a JSONException from the constructor, and any exception thrown by a
            // handler take the generic backoff.
            accessGrantManager.backoffRetry();
        }
        finally {
            accessGrantManager.runPendingRecheck();
        }
    }
}
