package app.ui.handlers;

import com.android.billingclient.api.BillingResult;

import app.billing.ResultCallback;

/**
 * End of a catalogue load of the subscription page: the result goes to the page on its handler
 * (DeferredAction kind 1), tagged with the load's sequence and account.
 */
public final class ProductsCallback implements ResultCallback {
    public final SubscriptionViewModel2 viewModel;
    public final long requestId;
    public final long accountId;

    public ProductsCallback(SubscriptionViewModel2 viewModel, long requestId, long accountId) {
        this.viewModel = viewModel;
        this.requestId = requestId;
        this.accountId = accountId;
    }

    @Override
    public final void onResult(BillingResult result) {
        viewModel.mainHandler.post(new DeferredAction(viewModel, requestId, accountId, result, 1));
    }
}
