/*
 * Continues a subscription purchase query once a prior billing step reports its result. It drops
 * the result if a newer query has started and forwards failures to the listener with an empty
 * list. Otherwise it starts queryPurchasesAsync for subscriptions. The PurchasesListener it
 * creates gets the client generation, the request time and id, and the pending event read from the
 * paywall tracker.
 */
package app.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.fenrivel.haloswan.pay.PayManager;

import java.util.Collections;

import app.media.mp4.PaywallEventTracker;

public final class PurchaseQueryCallback implements ResultCallback {
    public final PayManager billing;
    public final long requestTime;
    public final int requestId;
    public final PurchasesQueryListener callback;

    public PurchaseQueryCallback(PayManager billing, long requestTime, int requestId, PurchasesQueryListener callback) {
        this.billing = billing;
        this.requestTime = requestTime;
        this.requestId = requestId;
        this.callback = callback;
    }

    @Override
    public void onResult(BillingResult result) {
        final PayManager billing = this.billing;
        final long requestTime = this.requestTime;
        final int requestId = this.requestId;
        final PurchasesQueryListener callback = this.callback;

        // requestTime works as a token: only the query whose time still equals activeQueryTime
        // continues, and superseded ones end without calling the listener.
        if (requestTime != billing.activeQueryTime) {
            return;
        }
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            int code = result.getResponseCode();
            ResponseMapper.responseCodeName(code);
            String message = result.getDebugMessage();
            // On failure the listener receives an empty list, not null.
            callback.onPurchasesResponse(result, Collections.EMPTY_LIST);
            return;
        }
        BillingClient client = billing.billingClient;
        if (client == null) {
            // A missing client is reported as an ERROR result through the same listener path.
            BillingResult errorResult = ResponseMapper.buildResult(BillingClient.BillingResponseCode.ERROR, "BillingClient is null before query purchases");
            callback.onPurchasesResponse(errorResult, Collections.EMPTY_LIST);
            return;
        }
        boolean ready = client.isReady();
        int connectionState = billing.billingClient.getConnectionState();
        PaywallEventTracker paywallTracker = billing.purchaseReporter.gate;
        PurchaseResponseHandler pendingEvent;
        // The pending event is read under the tracker's lock and passed along as it was at query
        // time.
        synchronized (paywallTracker) {
            pendingEvent = (PurchaseResponseHandler) paywallTracker.pendingEvent;
        }
        // Captured at query time and passed to the PurchasesListener with the request's time and
        // id.
        int kind = billing.clientGeneration;
        String productType = BillingClient.ProductType.SUBS;
        try {
            billing.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                            .setProductType(productType)
                            .build(),
                    new PurchasesListener(billing, kind, callback, requestTime, pendingEvent, requestId));
        } catch (RuntimeException exception) {
            String message = exception.getMessage();
            // If the query cannot be started, the listener still gets an ERROR result with an
            // empty list, so every path past the token check answers it.
            BillingResult errorResult = ResponseMapper.buildResult(BillingClient.BillingResponseCode.ERROR, "queryPurchasesAsync failed to start");
            callback.onPurchasesResponse(errorResult, Collections.EMPTY_LIST);
        }
    }
}
