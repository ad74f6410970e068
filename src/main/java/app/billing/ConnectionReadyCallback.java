package app.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.fenrivel.haloswan.pay.PayManager;

/**
 * Runs when the first connection is ready: loads the subscription catalogue, so the plans and the
 * cached prices are there before the payment screen asks.
 */
public final class ConnectionReadyCallback implements ResultCallback {
    public final PayManager manager;

    public ConnectionReadyCallback(PayManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onResult(BillingResult result) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            manager.loadProducts(false, null);
        }
    }
}
