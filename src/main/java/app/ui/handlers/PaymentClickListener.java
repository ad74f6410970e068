/*
 * Handles every button on the payment screen, with the action code chosen at construction
 * selecting the job. Action 0 opens the privacy-policy page and the default opens the terms page,
 * both in WebViewActivity. Actions 1 and 4 close the screen, 2 starts a purchase preflight, 3
 * restores purchases, 5 retries after a failure and 6 revalidates a home offer. Actions 5 and 6
 * first call checkAccountChange and then act only while the view model is idle, products are not
 * loading and no feedback is pending for the account.
 */
package app.ui.handlers;

import com.fenrivel.haloswan.SwanApplication;

import android.app.Activity;
import android.view.View;

import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.pay.SubscriptionRecoveryState;
import com.fenrivel.haloswan.pay.TierResolver;
import com.fenrivel.haloswan.pay.homeoffer.HomeOfferFailureDiagnostics;
import com.fenrivel.haloswan.ui.PaymentActivity;
import com.fenrivel.haloswan.ui.WebViewActivity;

import app.billing2.HomeOfferRepository;
import app.billing2.HomeOfferSpec;
import app.billing2.Identity;
import app.billing2.RevalidationCallback;
import app.core.BitSetDelegate;
import app.offer.state.OfferStateStore;
import app.util3.AppUtils;

public final class PaymentClickListener implements View.OnClickListener {
    public final int action;
    public final PaymentActivity activity;

    public PaymentClickListener(PaymentActivity paymentActivity, int i) {
        this.action = i;
        this.activity = paymentActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                PaymentActivity paymentActivity = this.activity;
                int i = PaymentActivity.SCREEN_STATE;
                // The page opens in the app's web view; a failure to start it shows a generic
                // error instead.
                try {
                    // The base host comes from configLoader with a built-in fallback, and
                    // /policy-app is appended to it.
                    WebViewActivity.start(paymentActivity, paymentActivity.getString(R.string.payment_privacy_policy), SwanApplication.getInstance().configLoader.get("host.vendor.example", "https://vendor.example") + "/policy-app");
                } catch (RuntimeException e) {
                    paymentActivity.viewModel.showStringError(R.string.native_auth_unknown_error, true);
                }
                return;
            }
            case 1: {
                Activity paymentActivity = this.activity;
                int i2 = PaymentActivity.SCREEN_STATE;
                paymentActivity.finish();
                return;
            }
            case 2: {
                PaymentActivity paymentActivity = this.activity;
                // Any selected plan other than the year option falls back to the monthly tier.
                paymentActivity.viewModel.startPreflight(paymentActivity.selectedPlanId == R.id.subscriptionYear ? TierResolver.Tier.YEAR : TierResolver.Tier.MONTH);
                return;
            }
            case 3:
                this.activity.viewModel.startRestore();
                return;
            case 4: {
                Activity paymentActivity = this.activity;
                int i3 = PaymentActivity.SCREEN_STATE;
                paymentActivity.finish();
                return;
            }
            case 5: {
                SubscriptionViewModel2 proceed = this.activity.viewModel;
                proceed.checkAccountChange();
                if (proceed.action == SubscriptionRecoveryState.Action.NONE && !proceed.productsLoading && proceed.feedbackFor(proceed.accountId) == null) {
                    BitSetDelegate bitSetDelegate = proceed.retryState;
                    long j = proceed.accountId;
                    // retryState remembers which account its retry target belongs to, and a new
                    // account resets it to RELOAD. Example: with 5 stored and accountId 7, the
                    // stored value becomes 7 and the target RELOAD, so the reload branch runs.
                    if (bitSetDelegate.getLongValue() != j) {
                        bitSetDelegate.setLongValue(j);
                        bitSetDelegate.setTarget(SubscriptionRecoveryState.Retry.RELOAD);
                    }
                    // RESTORE restarts the restore before refreshing; every other target refreshes
                    // and reloads products.
                    if ((SubscriptionRecoveryState.Retry) bitSetDelegate.getTarget() == SubscriptionRecoveryState.Retry.RESTORE) {
                        proceed.startRestore();
                        proceed.refresh(true);
                    } else {
                        proceed.refresh(true);
                        proceed.refreshProducts();
                    }
                }
                return;
            }
            case 6: {
                SubscriptionViewModel2 proceed = this.activity.viewModel;
                proceed.checkAccountChange();
                // Beyond the idle checks, a home offer must exist, accountKey must be non-empty
                // and the offer's planId must be a VIP plan.
                if (proceed.action == SubscriptionRecoveryState.Action.NONE && !proceed.productsLoading && proceed.feedbackFor(proceed.accountId) == null
                        && proceed.homeOffer != null && !proceed.accountKey.isEmpty() && AppUtils.isVipPlanId(proceed.homeOffer.planId)) {
                    HomeOfferSpec store = proceed.homeOffer;
                    // A new trace replaces analyticsTrace and starts at the REVALIDATION stage
                    // before the checking flow begins.
                    OfferStateStore trace = new OfferStateStore(store);
                    proceed.analyticsTrace = trace;
                    trace.setStage(HomeOfferFailureDiagnostics.Stage.REVALIDATION);
                    proceed.beginFlow(SubscriptionRecoveryState.Action.CHECKING, R.string.pay_checking_subscription);
                    // replacingHomeOffer is set before the request is made, so it is already true
                    // when any callback runs.
                    proceed.replacingHomeOffer = true;
                    // The view model's generation is captured now and handed to PriceQueryCallback
                    // along with the offer and the trace.
                    long mainHandle = proceed.generation;
                    HomeOfferRepository instance = HomeOfferRepository.getInstance();
                    Identity identity = (Identity) store.identity;
                    PriceQueryCallback priceQueryCallback = new PriceQueryCallback(proceed, mainHandle, store, trace);
                    long currentHandle;
                    // The repository's generation is read while holding its monitor, so code
                    // synchronized on the same instance cannot change it mid-read.
                    synchronized (instance) {
                        currentHandle = instance.generation;
                    }
                    RevalidationCallback revalidationCallback = new RevalidationCallback(instance, currentHandle, identity, priceQueryCallback);
                    try {
                        instance.store.revalidate(identity, revalidationCallback);
                    } catch (Throwable th) {
                        revalidationCallback.complete(null, th);
                    }
                }
                return;
            }
            default: {
                PaymentActivity paymentActivity = this.activity;
                int i4 = PaymentActivity.SCREEN_STATE;
                try {
                    // Same pattern as action 0, for the terms-of-use page at /terms-app.
                    WebViewActivity.start(paymentActivity, paymentActivity.getString(R.string.payment_terms_of_use), SwanApplication.getInstance().configLoader.get("host.vendor.example", "https://vendor.example") + "/terms-app");
                } catch (RuntimeException e2) {
                    paymentActivity.viewModel.showStringError(R.string.native_auth_unknown_error, true);
                }
                return;
            }
        }
    }
}
