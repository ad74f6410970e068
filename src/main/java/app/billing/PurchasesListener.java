/*
 * Adapts the Play Billing purchases-query callback. Each response is repackaged with the stored
 * kind, listener, stamp, handler and flags into a PurchaseResultTask2, which is posted to
 * PayManager's mainHandler, so the result is handled on that handler's thread.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesResponseListener;
import com.fenrivel.haloswan.pay.PayManager;

import java.util.List;

public final class PurchasesListener implements PurchasesResponseListener {

    public final PayManager billing;
    public final int kind;
    public final PurchasesQueryListener callback;
    public final long stamp;
    public final PurchaseResponseHandler resultHandler;
    public final int flags;

    public PurchasesListener(PayManager payManager,
            int kind,
            PurchasesQueryListener queryListener,
            long stamp,
            PurchaseResponseHandler purchaseResponseHandler,
            int flags) {
        this.billing = payManager;
        this.kind = kind;
        this.callback = queryListener;
        this.stamp = stamp;
        this.resultHandler = purchaseResponseHandler;
        this.flags = flags;
    }

    @Override
    public final void onQueryPurchasesResponse(BillingResult result, List list) {
        PayManager payManager = this.billing;
        // The task's arguments run in a different order from the field declarations: the list
        // comes before the listener, and the billing result comes after the stamp.
        payManager.mainHandler.post(new PurchaseResultTask2(payManager,
                this.kind,
                list,
                this.callback,
                this.stamp,
                result,
                this.resultHandler,
                this.flags));
    }
}
