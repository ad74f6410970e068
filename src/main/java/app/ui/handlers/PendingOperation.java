package app.ui.handlers;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.pay.SubscriptionRecoveryState;

import app.billing.BillingOutcome;
import app.billing.ResponseMapper;
import app.billing.ResultCallback;

/**
 * Immutable record of a request, its id and a type tag. As the callback of a purchase launch
 * (type 3) it ends the request's purchase flow when the Play purchase screen could not be opened.
 */
public final class PendingOperation implements ResultCallback {
    public final int type;
    public final SubscriptionViewModel2 request;
    public final long id;

    public PendingOperation(SubscriptionViewModel2 request, long id, int type) {
        this.type = type;
        this.request = request;
        this.id = id;
    }

    @Override
    public final void onResult(BillingResult result) {
        SubscriptionViewModel2 request = this.request;
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK || !request.isCurrentRequest(id)
                || request.action != SubscriptionRecoveryState.Action.PURCHASE) {
            return;
        }
        BillingOutcome outcome = ResponseMapper.mapResult(request.getApplication(), result, 101);
        request.showError(R.string.pay_purchase_failed, outcome.message);
    }
}
