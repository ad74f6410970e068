/*
 * Turns a billing purchase query into link requests. Each owned, completed purchase is linked to
 * the customer fixed at construction. The auth generation and the customer are checked once for
 * the whole answer, and a failed or stale answer links nothing.
 */
package app.pendinglink;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.fenrivel.haloswan.pay.link.PurchaseLinkService;

import app.auth.AuthManager;
import app.billing.PurchasesResponseListener2;

import java.util.List;

/**
 * Links the owned purchases to the signed-in customer once they are queried: kind 0 for the
 * hourly sync (resumePendingWork), kind 1 after an account change. Answers for another session or
 * customer are dropped.
 */
public final class LinkPurchaseRefreshCallback implements PurchasesResponseListener2 {
    public final PurchaseLinkService service;
    public final long epoch;
    public final String customerId;
    public final int kind;

    public LinkPurchaseRefreshCallback(PurchaseLinkService service, long epoch, String customerId, int kind) {
        this.service = service;
        this.epoch = epoch;
        this.customerId = customerId;
        this.kind = kind;
    }

    @Override
    public final void onPurchasesResponse(BillingResult result, List purchases) {
        // Response code 0 is BillingResponseCode.OK; any other code, or a missing list, ends the
        // sync with nothing linked.
        if (result == null || result.getResponseCode() != 0 || purchases == null) {
            return;
        }
        if (epoch != AuthManager.getInstance().currentGeneration() || !PurchaseLinkService.isCurrentCustomer(customerId)) {
            return;
        }
        for (Object item : purchases) {
            Purchase purchase = (Purchase) item;
            // Pending and unspecified purchases are skipped; only PURCHASED ones are sent for
            // linking, each with no offer tag, retries on and isPurchase false.
            if (purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            List<String> products = purchase.getProducts();
            // Only the first product of a purchase is sent, and a purchase with no products goes
            // out with an empty product id.
            String productId = products == null || products.isEmpty() ? "" : products.get(0);
            service.linkForCustomer(purchase.getPurchaseToken(), productId, null, true, false, customerId);
        }
    }
}
