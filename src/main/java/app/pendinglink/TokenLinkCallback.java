/*
 * Second step of a signed-in link: once the access token arrives, it rechecks the session and the
 * customer. It then either puts the link in the offline queue or sends the POST, and hands the
 * answer to LinkCallback with the same context.
 */
package app.pendinglink;

import android.text.TextUtils;

import app.auth.AuthManager;
import app.auth.StringCallback;
import app.billing2.Identity;
import app.cache2.CacheEntry;

import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.pay.link.PurchaseLinkService;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Receives the access token for a signed-in link (PurchaseLinkService.linkForCustomer) and sends
 * the link POST with it, the customer as externalId. Without a token the link waits in the
 * offline queue.
 */
public final class TokenLinkCallback implements StringCallback {
    public final PurchaseLinkService service;
    public final long epoch;
    public final String customerId;
    public final String purchaseToken;
    public final String productId;
    public final String offerTag;
    public final boolean isPurchase;
    public final boolean retryOnFailure;
    public final CacheEntry tokenState;

    public TokenLinkCallback(PurchaseLinkService service, long epoch, String customerId, String purchaseToken,
                             String productId, String offerTag, boolean isPurchase, boolean retryOnFailure,
                             CacheEntry tokenState) {
        this.service = service;
        this.epoch = epoch;
        this.customerId = customerId;
        this.purchaseToken = purchaseToken;
        this.productId = productId;
        this.offerTag = offerTag;
        this.isPurchase = isPurchase;
        this.retryOnFailure = retryOnFailure;
        this.tokenState = tokenState;
    }

    @Override
    public final void onValue(String jwt) {
        PurchaseLinkService service = this.service;
        // A session or customer that changed meanwhile drops the request.
        if (epoch != AuthManager.getInstance().currentGeneration() || !PurchaseLinkService.isCurrentCustomer(customerId)) {
            // The token's pendingTokens entry is freed on each exit before the POST; once the POST
            // is enqueued, LinkCallback and its tasks, such as LinkFailureTask, take over.
            service.pendingTokens.remove(purchaseToken);
            return;
        }
        // Without a token the link is saved to the offline queue, and a delayed retry is scheduled
        // only when the caller asked for retries, as the purchase-query sync does.
        if (TextUtils.isEmpty(jwt)) {
            service.pendingTokens.remove(purchaseToken);
            PurchaseLinkService.savePendingLink(purchaseToken, productId, offerTag, isPurchase);
            if (retryOnFailure) {
                PurchaseLinkService.scheduleRetry(service, purchaseToken, productId, offerTag, retryOnFailure, isPurchase, customerId);
            }
            return;
        }
        // The body names the customer as externalId. LinkCallback is told whether the body also
        // carries a deviceId, which is read from the built body rather than assumed.
        JSONObject body = PurchaseLinkService.buildLinkRequest(purchaseToken, productId, offerTag, customerId);
        Request request = new Request.Builder()
                .url(SwanApplication.getInstance().configLoader.get("host.api.example", "https://api.example") + "/api/v1/iap/google/link")
                .header("X-Product-Id", "YOUR_PRODUCT_ID")
                .header("Authorization", "Bearer " + jwt)
                .post(RequestBody.create(body.toString(), HttpClients.jsonMediaType))
                .build();
        // The request goes on the service's own client rather than HttpClients.getHttpClient, and
        // is wrapped by Firebase Performance so the call is traced. Identity.fromSession captures
        // the session identity at send time.
        FirebasePerfOkHttpClient.enqueue(service.httpClient.newCall(request),
                new LinkCallback(service, epoch, purchaseToken, customerId, productId, isPurchase, tokenState,
                        Identity.fromSession(), body.has("deviceId"), offerTag, retryOnFailure));
    }
}
