/*
 * Moves the billing manager to status 5 when a purchase query succeeds with at least one purchase.
 * It does nothing on a failed query, on an empty list, or when the status is already 5.
 */
package app.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.fenrivel.haloswan.pay.PayManager;

import java.util.List;

public final class OwnedPurchasesListener implements PurchasesCallback {
    public final PayManager billing;

    public OwnedPurchasesListener(PayManager billing) {
        this.billing = billing;
    }

    @Override
    public void onPurchases(BillingResult result, List purchases) {
        final PayManager billing = this.billing;
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            return;
        }
        if (purchases.isEmpty()) {
            return;
        }
        // Returning when already at 5 keeps notifyState from repeating the same state.
        if (billing.statusCode == 5) {
            return;
        }
        billing.notifyState(5, "");
    }
}
