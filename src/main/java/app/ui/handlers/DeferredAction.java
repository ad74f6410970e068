/*
 * Dispatches one deferred result by kind. Kind 1 applies a product-details load to
 * SubscriptionViewModel2. Kinds 2 and 3 handle the failure and the purchase list of a restore
 * query through a RetryToken's owner, and kind 4 finishes a SubscriptionViewModel request. Each
 * branch first compares its two stored numbers with the target's current generations and drops the
 * result on a mismatch, so a late callback cannot change newer state. Kinds outside 1 to 4 do
 * nothing.
 */
package app.ui.handlers;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.pay.RestorePurchaseAnalytics;
import com.fenrivel.haloswan.pay.SubscriptionRecoveryState;
import com.fenrivel.haloswan.pay.TierResolver;

import app.restore.AdCallback2;
import app.billing.BillingOutcome;
import app.billing.ResponseMapper;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Runs one of several deferred results, chosen by kind. sequence and requestId act as generation
 * checks whose roles differ per kind. (The default kind, an ad SDK role, stands in
 * leftout/app/ui/handlers/DeferredAction.java, and so does kind 0, the password-change success that no
 * app code builds: ChangePasswordViewModel.onPasswordResult does that job.)
 */
public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object target;
    /**
     * Meaning depends on kind: the view model's sequence in kind 1, the request id in kinds 2 and
     * 3, the first generation in kind 4.
     */
    public final long sequence;
    /**
     * Likewise: the user-session generation in kind 1, the restore tracker sequence in kinds 2 and
     * 3, the second generation in kind 4.
     */
    public final long requestId;
    public final Object payload;

    public DeferredAction(Object target, long sequence, long requestId, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.sequence = sequence;
        this.requestId = requestId;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                SubscriptionViewModel2 viewModel = (SubscriptionViewModel2) target;
                long sessionId = this.sequence;
                long tokenSequence = this.requestId;
                BillingResult result2 = (BillingResult) payload;
                EnumMap offers = viewModel.offers;
                // A closed model or stale sequence skips everything; a matching sequence with an
                // older session generation also falls through with no change.
                if (!viewModel.closed) {
                    if (sessionId != viewModel.sequence) {
                        break;
                    }
                    if (tokenSequence == viewModel.userSession.currentGeneration()) {
                        // Prices, offers and offer ids are all cleared before reloading, so after
                        // a failure nothing from the previous load remains.
                        viewModel.productsLoading = false;
                        viewModel.formattedPrices.clear();
                        offers.clear();
                        viewModel.offerIds.clear();
                        // Code 0 is BillingResponseCode OK; offers is checked after loadOffers
                        // runs, so OK with an empty map is treated as a failure.
                        if (result2.getResponseCode() == 0) {
                            viewModel.loadOffers();
                        }
                        if (result2.getResponseCode() == 0 && !offers.isEmpty()) {
                            viewModel.statusMessage = "";
                            viewModel.errorShown = false;
                            viewModel.notifyState();
                            // The pending tier is taken and cleared before branching, so it is
                            // dropped when upgradeFlag wins.
                            TierResolver.Tier pendingTier = viewModel.fallbackTier;
                            viewModel.fallbackTier = null;
                            if (viewModel.upgradeFlag) {
                                viewModel.upgradeFlag = false;
                                viewModel.productsLoading = false;
                                viewModel.loadHomeOffer(viewModel.productsLoadingForced);
                                break;
                            }
                            if (pendingTier != null) {
                                viewModel.startPreflight(pendingTier);
                                break;
                            }

                        } else {
                            // Reached on a non-OK code or on no offers; labels are rebuilt from
                            // the cleared maps before the error is shown.
                            viewModel.buildPriceLabels();
                            viewModel.showError(R.string.pay_price_load_failed, ResponseMapper.mapResult(viewModel.getApplication(), result2, 6).message);
                            break;
                        }
                        break;
                    }
                    
                }

                break;
            }
            case 2: {
                RetryToken target = (RetryToken) this.target;
                // The stored fields are read crosswise here: sequence carries the request id and
                // requestId carries the restore tracker sequence.
                long requestId = this.sequence;
                long sequence = this.requestId;
                BillingOutcome outcome = (BillingOutcome) payload;
                SubscriptionViewModel2 owner = target.owner;
                // The failure is reported only while the request is current, the model is still
                // restoring, and the tracker matches the account and sequence.
                if (owner.isCurrentRequest(requestId) && owner.action == SubscriptionRecoveryState.Action.RESTORE && owner.restoreTracker.matches(owner.accountId, sequence)) {
                    owner.restoreAnalytics.recordResult(RestorePurchaseAnalytics.Result.QUERY_FAILED);
                    owner.showError(R.string.pay_purchase_failed, outcome.message);
                    break;
                }
                break;
            }
            case 3: {
                RetryToken token2 = (RetryToken) target;
                long requestId = this.sequence;
                long sequence3 = this.requestId;
                List list = (List) payload;
                SubscriptionViewModel2 owner2 = token2.owner;
                boolean current = owner2.isCurrentRequest(requestId);
                AdCallback2 analytics = owner2.restoreAnalytics;
                HashSet purchasedIds = owner2.purchasedProductIds;
                // Same guard as kind 2, with the same crosswise reading of sequence and requestId.
                if (current && owner2.action == SubscriptionRecoveryState.Action.RESTORE && owner2.restoreTracker.matches(owner2.accountId, sequence3)) {
                    analytics.setStage(RestorePurchaseAnalytics.Stage.QUERY_FINISHED);
                    Iterator<?> it = list.iterator();
                    boolean pendingSeen = false;
                    while (it.hasNext()) {
                        Purchase purchase = (Purchase) it.next();
                        // State 1 is PURCHASED: its token is collected first, and a link conflict
                        // returns at once, skipping the rest of the list and all result handling.
                        if (purchase.getPurchaseState() == 1) {
                            purchasedIds.add(purchase.getPurchaseToken());
                            if (owner2.resolveLinkConflict(purchase.getPurchaseToken())) {
                                return;
                            }
                        }
                        // State 2 is PENDING; the flag matters only when no purchased token was
                        // collected.
                        pendingSeen |= purchase.getPurchaseState() == 2;
                    }
                    // Example: one pending purchase and none purchased gives Result.PENDING with
                    // subscription_pending; an empty list gives EMPTY with pay_restore_nothing;
                    // both then force a refresh.
                    if (purchasedIds.isEmpty()) {
                        analytics.recordResult(pendingSeen ? RestorePurchaseAnalytics.Result.PENDING : RestorePurchaseAnalytics.Result.EMPTY);
                        owner2.showStringError(pendingSeen ? R.string.subscription_pending : R.string.pay_restore_nothing, false);
                        owner2.refresh(true);
                        break;
                    } else {
                        // Verification is retried only if finishing as verified failed and at
                        // least one collected token also appears in linkedProductIds.
                        boolean verifiedVip = owner2.tryFinishWithVerified();
                        if (!verifiedVip && !Collections.disjoint(purchasedIds, owner2.linkedProductIds)) {
                            owner2.retryVerification(requestId);
                        }
                        break;
                    }
                    
                }

                break;
            }
            case 4: {
                SubscriptionViewModel viewModel2 = (SubscriptionViewModel) target;
                long generation3 = this.sequence;
                long generation4 = this.requestId;
                JSONObject payload2 = (JSONObject) payload;
                // With either generation stale, onRequestFinished is not called.
                if (viewModel2.isCurrent(generation3, generation4)) {
                    try {
                        // hasNetworkError is set only when the session is active and the payload
                        // is null. onRequestFinished runs on every path past the snapshot check,
                        // including this break.
                        if (!(viewModel2.session.isLoggedIn() && payload2 == null)) break;
                        viewModel2.hasNetworkError = true;
                    } finally {
                        viewModel2.onRequestFinished();
                    }
                }
                break;
            }
        }
    }
}
