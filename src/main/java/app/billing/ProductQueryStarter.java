/*
 * Runs when the billing connection attempt reports back. Unless the task has already finished, it
 * queries details for the product's plan id as a "subs" product. The answer is routed through
 * ProductDetailsForwarder, which carries the client and its generation as they were at query time.
 */
package app.billing;

import app.billing2.HomeOfferSpec;
import app.billing2.ItemList;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.fenrivel.haloswan.pay.PayManager;

import java.util.Collections;

public final class ProductQueryStarter implements ResultCallback
{
    public final CheckoutTask task;
    public final HomeOfferSpec product;

    public ProductQueryStarter(final CheckoutTask task, final HomeOfferSpec product) {
        this.task = task;
        this.product = product;
    }

    @Override
    public final void onResult(final BillingResult billingResult) {
        final HomeOfferSpec product = this.product;
        final CheckoutTask task = this.task;
        if (task.cancelled) {
            return;
        }
        final PayManager host = task.host;
        final BillingClient client = host.billingClient;
        // The generation is read now so the later answer can be compared with it; a reconnection
        // in between changes the generation, and that answer is then discarded.
        final int generation = host.clientGeneration;
        // Response code 0 is the billing library's OK. Any other code, a missing client or a
        // client that is not ready finishes at once with an empty list.
        if (billingResult.getResponseCode() != 0 || client == null || !client.isReady()) {
            task.finish(ItemList.empty());
            return;
        }
        try {
            client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder().setProductId(product.planId).setProductType("subs").build())).build(), new ProductDetailsForwarder(task, client, generation, product));
        }
        catch (RuntimeException ex) {
            task.finish(ItemList.empty());
        }
    }
}
