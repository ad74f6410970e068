/*
 * Feeds paywall purchase state into a PaywallEventTracker built over a kind-0 DispatchConsumer.
 * reportState binds the first valid surface id and shape fingerprint to a pending purchase and
 * refreshes the tracker's pending event. It clears that event when the token is null, the ids are
 * invalid or don't match, or anything throws. reportCancel reports a cancellation for the matching
 * pending event, and toRecords turns billing purchases into PurchaseRecord snapshots.
 */
package app.billing;

import com.android.billingclient.api.Purchase;

import checkout.PendingPurchase;
import app.media.mp4.PaywallEventTracker;

import java.util.ArrayList;
import java.util.List;

public final class PurchaseStateReporter {
    public final PaywallEventTracker gate;

    public PurchaseStateReporter() {
        this.gate = new PaywallEventTracker(new DispatchConsumer(0));
    }

    /**
     * A null list gives an empty result, and null entries are skipped. A state that is neither
     * PENDING nor PURCHASED leaves both flags false.
     */
    public static ArrayList toRecords(List purchases) {
        ArrayList records = new ArrayList();
        if (purchases != null) {
            for (Purchase purchase : (List<Purchase>) purchases) {
                if (purchase != null) {
                    records.add(new PurchaseRecord(purchase.getProducts(), purchase.getPurchaseTime(), purchase.getPurchaseState() == Purchase.PurchaseState.PENDING, purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED));
                }
            }
        }
        return records;
    }

    public final void reportState(PendingPurchase pendingToken, long surfaceId, int paywallShapeFp) {
        try {
            if (pendingToken == null) {
                PaywallEventTracker g = this.gate;
                synchronized (g) {
                    g.pendingEvent = null;
                }
                return;
            }
            // the first valid ids are bound; any later different ids mark the attempt as mismatched
            boolean valid = false;
            // The token is locked so that concurrent reports bind at most one pair.
            synchronized (pendingToken) {
                // A negative surface id or fingerprint leaves valid false, which clears the
                // pending event.
                if (surfaceId >= 0L && paywallShapeFp >= 0) {
                    long boundSurfaceId = pendingToken.boundSurfaceId;
                    // -1 means unbound, so the first valid pair is stored. Binding (7, 3) and then
                    // reporting (7, 4) sets mismatched, and every later call is rejected, even one
                    // with (7, 3).
                    if (boundSurfaceId == -1L) {
                        pendingToken.boundSurfaceId = surfaceId;
                        pendingToken.boundShapeFp = paywallShapeFp;
                    } else if (boundSurfaceId != surfaceId || pendingToken.boundShapeFp != paywallShapeFp) {
                        pendingToken.mismatched = true;
                    }
                    valid = !pendingToken.mismatched;
                }
            }
            if (!valid) {
                PaywallEventTracker g = this.gate;
                synchronized (g) {
                    g.pendingEvent = null;
                }
                return;
            }
            PaywallEventTracker g = this.gate;
            g.updatePendingEvent((String) pendingToken.attemptId, (String) pendingToken.sessionId, (String) pendingToken.productId, (String) pendingToken.offerId, (String) pendingToken.placement, (String) pendingToken.source, pendingToken.flavor, surfaceId, paywallShapeFp);
        } catch (RuntimeException unused) {
            PaywallEventTracker g = this.gate;
            synchronized (g) {
                g.pendingEvent = null;
            }
        }
    }

    public final void reportCancel(PurchaseResponseHandler context, long successCount, int productHash, int purchaseToken) {
        PaywallEventTracker g = this.gate;
        synchronized (g) {
            // Requires that the tracker holds this context as its pending event, the context is
            // not yet reported, and the code is non-zero. Code 1 sends the cancellation event; any
            // other non-zero code only marks the context as reported.
            if (g.isPendingEvent(context, successCount, productHash) && !context.reported && purchaseToken != 0) {
                if (purchaseToken == 1) {
                    g.sendPurchaseEvent(context, "vpn_in_app_purchase_cancelled", "user_cancelled", purchaseToken, "billing_launch");
                } else {
                    context.reported = true;
                }
            }
        }
    }
}
