/*
 * Billing-library acknowledgement callback that carries a purchase's context: manager, purchase,
 * generation timestamp, product id, persistence and link flags, and attempt count. When the
 * response arrives, it posts that context and the result to the manager's main handler as a
 * PurchaseConfirmTask, so all confirmation work runs on that handler's thread.
 */
package app.billing;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.fenrivel.haloswan.pay.PayManager;

public final class PurchaseAckHandler implements AcknowledgePurchaseResponseListener {
    public final PayManager owner;
    public final Purchase purchase;
    public final long timestamp;
    public final String productId;
    public final boolean persistLocal;
    public final boolean viaLink;
    public final int attempt;

    public PurchaseAckHandler(PayManager owner, Purchase purchase, long timestamp, String productId, boolean persistLocal, boolean viaLink, int attempt) {
        this.owner = owner;
        this.purchase = purchase;
        this.timestamp = timestamp;
        this.productId = productId;
        this.persistLocal = persistLocal;
        this.viaLink = viaLink;
        this.attempt = attempt;
    }

    @Override
    public final void onAcknowledgePurchaseResponse(BillingResult result) {
        // The handler passes itself so the task can reach the manager and hand the handler on to a
        // retry.
        owner.mainHandler.post(new PurchaseConfirmTask(this, result, purchase, timestamp, productId, persistLocal, viaLink, attempt));
    }
}
