/*
 * Forwards a finished grant request to the static VpnAccessGrantManager.onGrantRequestFinished,
 * passing the callback's manager and the version, SKU, expiry and order id captured at
 * construction; every action value leads to that same call.
 */
package app.vpn.server;

import app.authflow.PollCallback;
import com.fenrivel.haloswan.pay.access.VpnAccessGrantManager;

public final class AccessSaveTask implements Runnable {
    public final int action;
    public final PollCallback request;
    public final long version;
    public final String sku;
    public final long expiry;
    public final String orderId;

    public AccessSaveTask(PollCallback request, long version, String sku, long expiry, String orderId, int action) {
        this.action = action;
        this.request = request;
        this.version = version;
        this.sku = sku;
        this.expiry = expiry;
        this.orderId = orderId;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                // request.manager must be a VpnAccessGrantManager, or the cast throws
                // ClassCastException.
                VpnAccessGrantManager.onGrantRequestFinished((VpnAccessGrantManager) request.manager, version, sku, expiry, orderId);
                return;
            }
            default: {
                VpnAccessGrantManager.onGrantRequestFinished((VpnAccessGrantManager) request.manager, version, sku, expiry, orderId);
            }
        }
    }
}
