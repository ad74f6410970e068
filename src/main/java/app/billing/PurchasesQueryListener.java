/*
 * Purchases-query callback that forwards the result and the list, together with the query time and
 * token captured at creation, to PayManager.onPurchasesQueried, so the manager can tell which
 * query the response belongs to.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;
import com.fenrivel.haloswan.pay.PayManager;

import java.util.List;

public final class PurchasesQueryListener implements PurchasesResponseListener2 {
    public final PayManager owner;
    public final long timestamp;
    public final long token;

    public PurchasesQueryListener(PayManager owner, long timestamp, long token) {
        this.owner = owner;
        this.timestamp = timestamp;
        this.token = token;
    }

    @Override
    public final void onPurchasesResponse(BillingResult result, List purchases) {
        owner.onPurchasesQueried(timestamp, token, result, purchases);
    }
}
