/*
 * Handles a home-offer lookup for a purchase outside any recovery action. The result is used only
 * while the model is open, both generations match and the action is NONE. If the chosen offer is
 * eligible, complete and on a VIP plan, a CheckoutTask with a PurchaseCallback is posted to the
 * billing main handler and kept as pendingTask; otherwise nothing happens.
 */
package app.ui.handlers;

import app.ads.OfferRequestCallback;
import app.billing.CheckoutTask;
import app.billing.TimeoutRunnable;
import app.billing2.HomeOffer;
import app.billing2.HomeOfferSpec;
import app.billing2.OfferCallback;
import app.util3.AppUtils;
import com.fenrivel.haloswan.pay.SubscriptionRecoveryState;

public final class PurchaseQueryCallback implements OfferCallback {
    public final SubscriptionViewModel2 viewModel;
    public final boolean isSecondary;
    public final long sessionId;
    public final long requestId;

    /**
     * Parameter order differs from field order: requestId comes before sessionId.
     */
    public PurchaseQueryCallback(SubscriptionViewModel2 viewModel, long requestId, long sessionId, boolean isSecondary) {
        this.viewModel = viewModel;
        this.requestId = requestId;
        this.sessionId = sessionId;
        this.isSecondary = isSecondary;
    }

    @Override
    public final void onResult(OfferRequestCallback result) {
        SubscriptionViewModel2 self = viewModel;
        if (self.closed
                || requestId != self.userSession.currentGeneration()
                || sessionId != self.generation
                || self.action != SubscriptionRecoveryState.Action.NONE) {
            return;
        }

        HomeOffer data = (HomeOffer) result.payload;
        // isSecondary selects the staged offer in place of the main one.
        data = data != null
                ? (isSecondary ? data.stagedOffer : data)
                : null;
        HomeOfferSpec spec = HomeOfferSpec.fromOffer(data, app.billing2.Identity.fromSession());
        if (data != null && data.isBottomSheetEligible() && spec != null && spec.isComplete()
                && AppUtils.isVipPlanId(spec.planId)) {
            CheckoutTask task = new CheckoutTask(
                    self.billing,
                    new PurchaseCallback(self, requestId, sessionId, spec),
                    spec);
            self.billing.mainHandler.post(new TimeoutRunnable(task, 0));
            self.pendingTask = task;
        }
    }
}
