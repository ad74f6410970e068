/*
 * Re-runs one link request after a delay, routed by whether a customer was known when the retry
 * was scheduled. The epoch captured then must still match the auth generation, so a sign-out or
 * account switch in between cancels the retry silently.
 */
package app.pendinglink;

import app.auth.AuthManager;

import com.fenrivel.haloswan.pay.link.PurchaseLinkService;

/**
 * A scheduled retry of one link request (PurchaseLinkService.scheduleRetry): sent again for the
 * customer, or for the device when there is none, while the auth generation is unchanged.
 */
public final class LinkTask implements Runnable {
    public final PurchaseLinkService service;
    public final long epoch;
    public final String customerId;
    public final String purchaseToken;
    public final String productId;
    public final String offerTag;
    public final boolean retryOnFailure;
    public final boolean isPurchase;

    public LinkTask(PurchaseLinkService service, long epoch, String customerId, String purchaseToken,
                    String productId, String offerTag, boolean retryOnFailure, boolean isPurchase) {
        this.service = service;
        this.epoch = epoch;
        this.customerId = customerId;
        this.purchaseToken = purchaseToken;
        this.productId = productId;
        this.offerTag = offerTag;
        this.retryOnFailure = retryOnFailure;
        this.isPurchase = isPurchase;
    }

    @Override
    public final void run() {
        if (epoch != AuthManager.getInstance().currentGeneration()) {
            return;
        }
        // A null customer means a device link. sendLinkRequest takes no retry flag, so
        // retryOnFailure only reaches the customer path.
        if (customerId != null) {
            service.linkForCustomer(purchaseToken, productId, offerTag, retryOnFailure, isPurchase, customerId);
        } else {
            service.sendLinkRequest(purchaseToken, productId, offerTag, isPurchase);
        }
    }
}
