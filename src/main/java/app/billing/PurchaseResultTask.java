/*
 * Applies one subscription list to a PreflightEvaluator and then re-evaluates it. Mode 0 handles
 * the list from the subscription cache and sets remoteState; any other mode handles a second list
 * and sets cachedState. Both modes ignore results after the preflight has finished, end it as
 * STALE when the account has changed, and mark their source FAILED when the list is null.
 */
package app.billing;

import android.text.TextUtils;

import com.fenrivel.haloswan.pay.PurchasePreflightCoordinator;
import com.fenrivel.haloswan.pay.PurchasePreflightPolicy;

import java.util.List;

import app.auth.SubscriptionInfo2;

public final class PurchaseResultTask implements Runnable {
    public final PreflightEvaluator preflight;
    public final List purchases;

public final int mode;


public PurchaseResultTask(final PreflightEvaluator preflight, final List purchases, final int mode) {
        this.mode = mode;
        this.preflight = preflight;
        this.purchases = purchases;
        }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                final PreflightEvaluator preflight = this.preflight;
                final List purchases = this.purchases;
                if (preflight.finished) {
                    return;
                }
                // A list for another account must not decide the purchase, so the preflight ends
                // as STALE without evaluating.
                if (!preflight.isCurrentAccount()) {
                    preflight.finish(PurchasePreflightPolicy.Decision.STALE);
                    return;
                }
                if (purchases == null) {
                    preflight.remoteState = PurchasePreflightPolicy.SourceState.FAILED;
                } else {
                    // Counts only non-null active entries; the count decides between READY_EMPTY
                    // and READY_WITH_SUB.
                    int active = 0;
                    for (Object o : purchases) {
                        final SubscriptionInfo2 item = (SubscriptionInfo2) o;
                        if (item == null || !item.isActive()) {
                            continue;
                        }
                        active++;
                        PreflightCoordinator.hasTierMismatch(item, preflight.tier);
                        // Flags the same-device case: an owned, cancelled store subscription whose
                        // product matches the preflight's packageName and whose package matches
                        // the coordinator's.
                        if (preflight.replacement == PurchasePreflightCoordinator.ReplacementCapability.CANCELLED_SAME_SUBSCRIPTION
                                && item.owner
                                && "GOOGLE_PLAY".equalsIgnoreCase(item.source)
                                && !TextUtils.isEmpty(item.canceledAt)
                                && preflight.packageName.equals(item.providerProductId)
                                && preflight.coordinator.packageName.equals(item.providerPackageName)) {
                            preflight.sameDevice = true;
                        }
                        // The first active entry that is neither orphaned nor owned becomes the
                        // transfer candidate; later ones do not replace it.
                        if (!item.orphan
                                && !item.owner
                                && preflight.subscription == null) {
                            preflight.subscription = item;
                        }
                    }
                    preflight.canTransfer = preflight.subscription != null;
                    // Example: two active entries make sameDevice false even if one matched; a
                    // single active owned cancelled entry with no transfer candidate keeps it
                    // true.
                    preflight.sameDevice = preflight.sameDevice && active == 1 && !preflight.canTransfer;
                    preflight.remoteState = active == 0 ? PurchasePreflightPolicy.SourceState.READY_EMPTY : PurchasePreflightPolicy.SourceState.READY_WITH_SUB;
                }
                preflight.evaluate();
                return;
            }
            default: {
                final PreflightEvaluator preflight = this.preflight;
                List purchases = this.purchases;
                if (preflight.finished) {
                    return;
                }
                if (!preflight.isCurrentAccount()) {
                    preflight.finish(PurchasePreflightPolicy.Decision.STALE);
                    return;
                }
                if (purchases == null) {
                    preflight.cachedState = PurchasePreflightPolicy.SourceState.FAILED;
                } else {
                    for (Object o : purchases) {
                        final SubscriptionInfo2 item = (SubscriptionInfo2) o;

                        // Only active entries with product key "halo" count, and this loop never
                        // resets preexisting, so an earlier true stays true.
                        if (item != null && item.isActive() && "halo".equals(item.productKey)) {
                            preflight.preexisting = true;
                            PreflightCoordinator.hasTierMismatch(item, preflight.tier);
                        }
                    }
                    preflight.cachedState = preflight.preexisting ? PurchasePreflightPolicy.SourceState.READY_WITH_SUB : PurchasePreflightPolicy.SourceState.READY_EMPTY;
                }
                preflight.evaluate();
            }
        }
    }
}
