/*
 * Purchases-query callback that ignores the response content. If the manager recorded a query at
 * or after this listener's timestamp, nothing happens; otherwise a follow-up built from this
 * listener and 23 is posted to the main handler.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;
import com.fenrivel.haloswan.pay.PayManager;

import java.util.List;

public final class PurchaseQueryRetry implements PurchasesResponseListener2 {
    public final PayManager owner;
    public final long timestamp;

    public PurchaseQueryRetry(PayManager owner, long timestamp) {
        this.owner = owner;
        this.timestamp = timestamp;
    }

    @Override
    public final void onPurchasesResponse(BillingResult result, List purchases) {
        PayManager mgr = owner;
        long registeredMs = mgr.lastQueryTime;
        if (registeredMs >= timestamp) return;
        mgr.mainHandler.post(new com.unity3d.services.ads.a_2(this, 23));
    }
}
