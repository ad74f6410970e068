/*
 * Delayed step of the acknowledgement retry. When run, it asks the handler's PayManager to
 * acknowledge the same purchase again with the attempt count raised by one, keeping the flags and
 * the original timestamp. This increment is what ends the retries, since PurchaseConfirmTask stops
 * rescheduling once the count reaches 3.
 */
package app.billing;

import com.android.billingclient.api.Purchase;
import com.fenrivel.haloswan.pay.PayManager;

import java.util.List;

public final class RetryPurchaseTask implements Runnable {
    public final PurchaseAckHandler listener;
    public final Purchase purchase;
    public final int attempt;
    public final boolean persistLocal;
    public final boolean viaLink;
    public final long timestamp;

    public RetryPurchaseTask(PurchaseAckHandler listener, Purchase purchase, int attempt, boolean persistLocal, boolean viaLink, long timestamp) {
        this.listener = listener;
        this.purchase = purchase;
        this.attempt = attempt;
        this.persistLocal = persistLocal;
        this.viaLink = viaLink;
        this.timestamp = timestamp;
    }
    @Override
    public final void run() {
        PayManager payManager = this.listener.owner;
        int nextAttempt = this.attempt + 1;
        List unused = PayManager.SUBSCRIPTION_PRODUCT_IDS;
        payManager.acknowledgePurchase(this.purchase, nextAttempt, this.persistLocal, this.viaLink, this.timestamp);
    }
}
