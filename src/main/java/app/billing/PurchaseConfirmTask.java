/*
 * Processes one acknowledgement result on the main thread. A failure with a transient code is
 * rescheduled through RetryPurchaseTask; other failures are logged. A success is dropped if the
 * auth generation changed after the purchase was captured. Otherwise the purchase's record is
 * marked active, the link service is synced, the token may be bound to a stored purchase request,
 * and the purchase is logged and applied once per product id. Last, while the generation is still
 * current, a RetryState with status 9 for success or 10 for failure is published to the products
 * source.
 */
package app.billing;

import android.content.Context;
import android.os.Bundle;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.pay.PayManager;
import com.fenrivel.haloswan.pay.link.PurchaseLinkService;
import app.callbacks.VpnAnalytics;
import app.auth.AuthManager;
import app.cache.CacheRecord;
import app.cache.RetryState;
import app.cache2.CacheEntry;
import app.billing2.Identity;
import app.billing2.OfferStore;
import app.billing2.PurchaseRequest;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class PurchaseConfirmTask implements Runnable {
    public final BillingResult billingResult;
    public final Purchase purchase;
    public final long timestamp;
    public final String productId;
    public final boolean persistLocal;
    public final boolean viaLink;
    public final int attempt;
    public final PurchaseAckHandler owner;

    public PurchaseConfirmTask(PurchaseAckHandler owner, BillingResult billingResult, Purchase purchase, long timestamp, String productId, boolean persistLocal, boolean viaLink, int attempt) {
        this.owner = owner;
        this.billingResult = billingResult;
        this.purchase = purchase;
        this.timestamp = timestamp;
        this.productId = productId;
        this.persistLocal = persistLocal;
        this.viaLink = viaLink;
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        boolean isPink;
        String statusMsg;
        BillingResult billingResult = this.billingResult;
        int resultCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        String status = resultCode + " " + debugMessage;

        PurchaseAckHandler handler = this.owner;
        PayManager mgr = handler.owner;
        Purchase purchase = this.purchase;
        long msgId = this.timestamp;
        // The record is built against the captured generation, changed below, and then handed to
        // the apply methods.
        CacheRecord rt = PayManager.toRecord(purchase, msgId);
        Context ctx = mgr.application;
        if (resultCode != 0) {
            int retries = this.attempt;
            // transient billing errors are retried with exponential backoff
            if (retries < 3 && (resultCode == -3 || resultCode == 2 || resultCode == 12)) {
                // The delay doubles per attempt: attempts 0, 1 and 2 wait 2000, 4000 and 8000 ms.
                // At attempt 3, or with any other code, control falls through to the failure path.
                long delay = (long) Math.pow(2.0, (double) retries) * 2000L;
                // The retry keeps the original timestamp, so its result is checked against the
                // same generation.
                Runnable retry = new RetryPurchaseTask(handler, purchase, retries, this.persistLocal, this.viaLink, msgId);
                mgr.mainHandler.postDelayed(retry, delay);
                return;
            }
            statusMsg = ctx.getString(R.string.pay_purchase_failed) + " " + debugMessage;
            Objects.toString(purchase.getProducts());
            String sku = rt.tag;
            FirebaseAnalytics analytics = VpnAnalytics.analytics;
            Bundle params = new Bundle();
            params.putString("product_id", sku);
            params.putString("error_msg", status);
            VpnAnalytics.logPurchaseEvent(params, "vpn_in_app_purchase_comfirm_fail");
            isPink = false;
        } else {
            // A changed generation only refreshes state: nothing is applied or published for this
            // result.
            if (msgId != AuthManager.getInstance().currentGeneration()) {
                mgr.notifyStateChanged();
                return;
            }
            // Marks the record enabled with count 1 and stores the captured generation as its
            // expiresAt.
            rt.enabled = true;
            rt.expiresAt = msgId;
            rt.count = 1;
            PurchaseLinkService service = PurchaseLinkService.getInstance();
            String linkId = rt.tag;
            ConcurrentHashMap store = (ConcurrentHashMap) service.tokenStates.entries;
            String sku = this.productId;
            CacheEntry token = (CacheEntry) store.get(sku);
            // The link service is told only when its token entry for this product belongs to the
            // same generation, so entries left from an older flow are ignored.
            if (token != null && token.ownerId == msgId) {
                long itemId = token.ownerId;
                service.onPurchaseUpdated(sku, linkId, itemId, token.generation);
            }
            rt.pinned = this.persistLocal;
            rt.hidden = false;
            mgr.notifyStateChanged();
            if (this.persistLocal) {
                Identity ref = Identity.fromSession();
                String fallbackToken = mgr.pendingProductId;
                // The manager's pending product id, when set, takes precedence over the record's
                // tag as the request token.
                String requestToken = (fallbackToken == null) ? rt.tag : fallbackToken;
                if (ref != null) {
                    OfferStore store2 = OfferStore.getInstance(ctx);
                    PurchaseRequest bound = store2.attachPurchaseToken(requestToken, sku, ref, System.currentTimeMillis());
                    // A null result means nothing was bound, and the record keeps its previous
                    // summary and config.
                    if (bound != null) {
                        rt.summary = bound.requestId;
                        rt.config = ref;
                    }
                }
            }
            // add returns false when the product id is already present. A repeat confirmation then
            // skips logging, applying and the final publish.
            if (!mgr.confirmedTokens.add(sku)) {
                SwanApplication.getInstance().getClass();
                return;
            }
            SwanApplication.getInstance().getClass();
            Objects.toString(purchase.getProducts());
            String sku2 = rt.tag;
            FirebaseAnalytics analytics = VpnAnalytics.analytics;
            Bundle params = new Bundle();
            params.putString("product_id", sku2);
            VpnAnalytics.logPurchaseEvent(params, "vpn_in_app_purchase_comfirm_success");
            // Purchases acknowledged through the link flow are applied as owned; the rest go
            // through applyPurchase.
            if (this.viaLink) {
                PayManager.applyOwnedPurchase(mgr, rt);
            } else {
                PayManager.applyPurchase(mgr, rt);
            }
            statusMsg = "";
            isPink = true;
        }
        // Publishing happens only while the captured generation is still current. On the failure
        // path this is the first generation check.
        if (msgId == AuthManager.getInstance().currentGeneration()) {
            // Status 9 marks success and 10 failure. The message is empty on success, and deadline
            // carries the generation.
            RetryState ut = new RetryState(isPink ? 9 : 10, statusMsg);
            ut.deadline = msgId;
            if (msgId == AuthManager.getInstance().currentGeneration()) {
                PayManager.publish(mgr.productsSource, ut);
            }
        }
    }
}
