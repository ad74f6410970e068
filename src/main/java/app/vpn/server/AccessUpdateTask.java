/*
 * Reports a grant result with responseOk, hasList and listEmpty all false. This is the same call
 * AccessResultCallback makes for a null billing result and a null purchase list.
 */
package app.vpn.server;

import com.fenrivel.haloswan.pay.access.VpnAccessGrantManager;

public final class AccessUpdateTask implements Runnable {
    public final VpnAccessGrantManager access;
    public final long version;
    public final String sku;
    public final long expiry;
    public final long grantTime;
    public final String orderId;

    public AccessUpdateTask(VpnAccessGrantManager access, long version, String sku, long expiry, long grantTime, String orderId) {
        this.access = access;
        this.version = version;
        this.sku = sku;
        this.expiry = expiry;
        this.grantTime = grantTime;
        this.orderId = orderId;
    }

    @Override
    public final void run() {
        access.onGrantResult(version, sku, expiry, grantTime, orderId, false, false, false);
    }
}
