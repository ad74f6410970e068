/*
 * Receives the billing library's product-details answer and passes it back to the main handler. It
 * captures the task, the client and the client generation from when the query was issued.
 * ProductQueryTask compares them with PayManager's current values and drops answers that belong to
 * a replaced client.
 */
package app.billing;

import app.billing2.HomeOfferSpec;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;

public final class ProductDetailsForwarder implements ProductDetailsResponseListener
{
    public final CheckoutTask task;
    public final BillingClient client;
    public final int version;
    public final HomeOfferSpec product;

    public ProductDetailsForwarder(final CheckoutTask task, final BillingClient client, final int version, final HomeOfferSpec product) {
        this.task = task;
        this.client = client;
        this.version = version;
        this.product = product;
    }

    @Override
    public final void onProductDetailsResponse(final BillingResult billingResult, final QueryProductDetailsResult queryProductDetailsResult) {
        final CheckoutTask task = this.task;
        // The listener does no work itself; posting moves all checks and the finish call onto the
        // main handler, the same handler that holds the task's timeout.
        task.host.mainHandler.post(new ProductQueryTask(task, this.client, this.version, this.product, billingResult, queryProductDetailsResult));
    }
}
