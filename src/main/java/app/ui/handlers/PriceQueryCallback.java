/*
 * Handles a home-offer lookup made during a subscription check. It acts only while the request is
 * current and the action is CHECKING, rebuilding a spec from the result and comparing it with the
 * spec the check started from. A stale result, missing or ineligible offer, or changed terms ends
 * the check with an error. Otherwise the result and spec are stored, a CheckoutTask is posted to
 * the billing main handler and kept as pendingTask.
 */
package app.ui.handlers;

import app.ads.OfferRequestCallback;
import app.billing.CheckoutTask;
import app.billing.TimeoutRunnable;
import app.billing2.HomeOffer;
import app.billing2.HomeOfferRepository;
import app.billing2.HomeOfferSpec;
import app.billing2.Identity;
import app.billing2.OfferCallback;
import app.offer.state.OfferStateStore;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.pay.SubscriptionRecoveryState;
import com.fenrivel.haloswan.pay.homeoffer.HomeOfferFailureDiagnostics;
import transport.EventRetryTask;

public final class PriceQueryCallback implements OfferCallback {
    public final SubscriptionViewModel2 viewModel;
    public final long requestId;
    public final HomeOfferSpec offer;
    public final OfferStateStore diagnostics;

    public PriceQueryCallback(SubscriptionViewModel2 viewModel, long requestId, HomeOfferSpec offer, OfferStateStore diagnostics) {
        this.viewModel = viewModel;
        this.requestId = requestId;
        this.offer = offer;
        this.diagnostics = diagnostics;
    }

    @Override
    public final void onResult(OfferRequestCallback result) {
        SubscriptionViewModel2 self = viewModel;
        if (!self.isCurrentRequest(requestId) || self.action != SubscriptionRecoveryState.Action.CHECKING) {
            return;
        }

        HomeOffer data = (HomeOffer) result.payload;
        // With productsLoadingForced set, the staged offer is used instead of the main one.
        data = data != null
                ? (self.productsLoadingForced ? data.stagedOffer : data)
                : null;
        HomeOfferSpec spec = HomeOfferSpec.fromOffer(data, app.billing2.Identity.fromSession());
        // Freshness is judged against the identity of the originally requested offer, not the
        // rebuilt spec.
        if (!HomeOfferRepository.getInstance().isFresh(result, (Identity) offer.identity)
                || data == null
                || !data.isBottomSheetEligible()
                || !offer.sameAs(spec)) {
            com.bumptech.glide.d_2.z(diagnostics, "TERMS_CHANGED");
            self.showStringError(R.string.pay_subscription_check_failed, true);
            return;
        }

        self.paymentSession = result;
        self.homeOffer = spec;
        diagnostics.setStage(HomeOfferFailureDiagnostics.Stage.PRICE_QUERY);
        CheckoutTask task = new CheckoutTask(
                self.billing,
                new EventRetryTask(self, requestId, diagnostics, spec, 5),
                spec);
        self.billing.mainHandler.post(new TimeoutRunnable(task, 0));
        self.pendingTask = task;
    }
}
