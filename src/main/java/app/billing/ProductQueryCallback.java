/*
 * Handles a BillingResult for a PayManager product query identified by requestId. Results for a
 * superseded request are dropped. A failed result, a missing client or a query that fails to start
 * each deliver an empty product list with an error result. Otherwise it queries details for every
 * id in SUBSCRIPTION_PRODUCT_IDS asynchronously, with a ProductDetailsListener receiving the
 * reply.
 */
package app.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.pay.PayManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProductQueryCallback implements ResultCallback {
    public final long requestId;
    public final PayManager host;

    public ProductQueryCallback(PayManager host, long requestId, boolean forSubs) {
        this.host = host;
        this.requestId = requestId;
    }

    @Override
    public final void onResult(BillingResult result) {
        PayManager manager = this.host;
        long requestToken = this.requestId;
        // When productQueryGeneration no longer equals this request's id, a newer request has been
        // issued and this result is ignored.
        if (requestToken != manager.productQueryGeneration) {
            return;
        }
        if (result.getResponseCode() != 0) {
            ResponseMapper.responseCodeName(result.getResponseCode());
            result.getDebugMessage();
            List emptyList = Collections.EMPTY_LIST;
            manager.deliverProductDetails(requestToken, result, emptyList);
            return;
        }
        List productIds = PayManager.SUBSCRIPTION_PRODUCT_IDS;
        SwanApplication.getInstance().getClass();
        ArrayList products = new ArrayList();
        // Every listed id is queried as a subscription in a single request.
        for (String productId : (List<String>) productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType("subs").build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        BillingClient billingClient = manager.billingClient;
        if (billingClient != null) {
            billingClient.isReady();
        }
        manager.notifyState(4, "");
        BillingClient billingClient2 = manager.billingClient;
        // The client field is read again just before use; when it is null, the request still gets
        // a delivery, with code 6.
        if (billingClient2 == null) {
            manager.deliverProductDetails(requestToken, ResponseMapper.buildResult(6, "BillingClient is null before product query"), Collections.EMPTY_LIST);
            return;
        }
        try {
            // The current client generation goes to the listener together with the request token.
            int currentConnId = manager.clientGeneration;
            billingClient2.queryProductDetailsAsync(params, new ProductDetailsListener(manager, currentConnId, requestToken));
        } catch (RuntimeException e) {
            // If the async call throws, state and result are reported with code 6, and the request
            // still receives an empty delivery.
            e.getMessage();
            manager.notifyState(6, e.getMessage());
            manager.notifyResult(6, "");
            manager.deliverProductDetails(requestToken, ResponseMapper.buildResult(6, "queryProductDetailsAsync failed to start"), Collections.EMPTY_LIST);
        }
    }
}
