package app.auth;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.fenrivel.haloswan.pay.homeoffer.HomeOfferLaunchResult;

import java.util.ArrayList;

import app.billing.HomeOfferLauncher;
import app.billing.PreflightEvaluator;
import app.billing.PurchaseResultTask;
import app.billing.ResultCallback;

/**
 * Callback whose kind picks the target: 7 a home-offer launcher waiting for the Play launch
 * result, 8 a purchase preflight waiting for the account's subscriptions.
 */
public final class AuthCallback implements ResultCallback, SubscriptionsListener {
    public final Object target;
    public final int kind;

    public AuthCallback(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    /** Kind 7: the billing flow opened (LAUNCHED) or failed to open (BILLING_ERROR). */
    @Override
    public final void onResult(BillingResult result) {
        HomeOfferLauncher launcher = (HomeOfferLauncher) target;
        launcher.completeWithStatus(result.getResponseCode() == BillingClient.BillingResponseCode.OK
                ? HomeOfferLaunchResult.Status.LAUNCHED : HomeOfferLaunchResult.Status.BILLING_ERROR);
    }

    /** Kind 8: the account's subscriptions (null on failure) go to the preflight on its handler. */
    @Override
    public final void onSubscriptions(ArrayList<SubscriptionInfo2> subscriptions) {
        PreflightEvaluator preflight = (PreflightEvaluator) target;
        preflight.coordinator.mainHandler.post(new PurchaseResultTask(preflight, subscriptions, 1));
    }
}
