/*
 * Carries a kind code, a target, two longs and two objects, and run() switches on the kind to
 * deliver one purchase-related result on whichever thread runs it. Kind 0 forwards a purchase
 * query result to PayManager, kind 1 refreshes the premium section of AboutActivity, and kind 3
 * applies a subscription list to SubscriptionViewModel2. Kinds 1 and 3 compare the longs against
 * request and account generation counters, so results for an older request or account are dropped.
 * Any kind not matched by the switch makes run() do nothing.
 */
package app.billing;

import android.os.SystemClock;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.pay.PayManager;
import com.fenrivel.haloswan.ui.AboutActivity;

import app.auth.AuthManager;
import app.auth.SubscriptionInfo2;
import app.teltetor.VpnManager;
import timing.ServerClock;
import insets.EdgeToEdgeHelper;
import app.ui.handlers.SubscriptionViewModel2;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one deferred callback chosen by kind. The five values are untyped and run() casts them per
 * kind, so the caller must pass the types that kind expects or run() throws ClassCastException.
 * (The default kind, an ad SDK role, stands in leftout/app/billing/DispatchTask.java, and so does kind 2,
 * the password-change reply that no app code builds: ChangePasswordViewModel.onPasswordResult does that
 * job.)
 */
public final class DispatchTask implements Runnable {
    /**
     * The object the callback acts on; its expected class depends on kind: PayManager for 0,
     * AboutActivity for 1, SubscriptionViewModel2 for 3.
     */
    public final Object target;
    /**
     * Kind 0 query id; kind 1 premium request id compared with premiumRequestId; kind 3 account
     * generation compared with the auth manager's current generation.
     */
    public final long primary;
    /**
     * Kind 0 query generation; kind 1 account generation; kind 3 an extra value handed to
     * VpnManager.checkAndUpdate together with the account generation.
     */
    public final long secondary;
    /**
     * Kind 0 expects a BillingResult, kind 1 an AuthManager, kind 3 a ServerClock.
     */
    public final Object argument;
    /**
     * The purchase or subscription list in every handled kind; kinds 1 and 3 skip their
     * list-dependent work when it is null.
     */
    public final Object payload;
    public final int kind;

    public DispatchTask(Object target, long primary, long secondary, Object argument, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.primary = primary;
        this.secondary = secondary;
        this.argument = argument;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // kind selects which deferred callback this task delivers
        switch (this.kind) {
            // Kind 0 hands primary and secondary to onPurchasesQueried as the query id and query
            // generation.
            case 0:
                PayManager payManager = (PayManager) this.target;
                long queryId = this.primary;
                long queryGeneration = this.secondary;
                BillingResult billingResult = (BillingResult) this.argument;
                List list = (List) this.payload;
                payManager.onPurchasesQueried(queryId, queryGeneration, billingResult, list);
                return;
            case 1:
                AboutActivity aboutActivity = (AboutActivity) this.target;
                AuthManager authManager = (AuthManager) this.argument;
                List list2 = (List) this.payload;
                int stateVersion = AboutActivity.STATE_VERSION;
                // Only apply results for the latest request of the still-current account.
                if (!aboutActivity.isFinishing() && !aboutActivity.isDestroyed()
                        && this.primary == aboutActivity.premiumRequestId
                        && this.secondary == authManager.currentGeneration() && list2 != null) {
                    ArrayList alerts = EdgeToEdgeHelper.collectAlerts(list2);
                    // The action label shows get-premium only when the user is not on the free
                    // tier and no entitlement was found, otherwise manage-subscription; for
                    // example, a free-tier user with no entitlement sees manage-subscription.
                    SubscriptionInfo2 entitlement = EdgeToEdgeHelper.findEntitlement(list2);
                    ((TextView) aboutActivity.findViewById(R.id.tvPremiumAction))
                            .setText(!authManager.isFreeTier() && entitlement == null ? R.string.halo_get_premium
                                    : R.string.profile_manage_subscription);
                    // Alerts take priority over the membership text; when neither branch applies,
                    // the status view keeps its previous text and visibility.
                    if (!alerts.isEmpty()) {
                        aboutActivity.subscriptionStatusView.setText(AppUtils.formatAlerts(aboutActivity, alerts));
                        aboutActivity.subscriptionStatusView.setVisibility(0);
                    } else if (entitlement != null && (!authManager.isLoggedIn() || entitlement.orphan)) {
                        aboutActivity.subscriptionStatusView.setText(new StringBuilder()
                                .append(aboutActivity.getString(R.string.subscription_device_membership,
                                        aboutActivity.getString(R.string.profile_tier_pro)))
                                .append(entitlement.orphan
                                        ? "\n" + aboutActivity.getString(R.string.subscription_claim_on_login) : "")
                                .toString());
                        aboutActivity.subscriptionStatusView.setVisibility(0);
                    }
                }
                return;
            case 3:
                SubscriptionViewModel2 subscriptionViewModel2 = (SubscriptionViewModel2) this.target;
                long accountGeneration = this.primary;
                List list3 = (List) this.payload;
                ServerClock serverClock = (ServerClock) this.argument;
                AuthManager authManager2 = subscriptionViewModel2.userSession;
                // A closed view model ignores the result entirely, including the final
                // onPurchaseResult call.
                if (subscriptionViewModel2.closed) {
                    return;
                }
                // If the account generation changed since the query started, the list is discarded
                // and the view model re-checks the account instead.
                if (accountGeneration != authManager2.currentGeneration()) {
                    subscriptionViewModel2.checkAccountChange();
                    return;
                }
                // A null list or a server clock the purchase flow rejects skips the entitlement
                // update, but onPurchaseResult still runs below.
                if (list3 != null && subscriptionViewModel2.purchaseFlow.isValidTimestamp(serverClock, authManager2.currentGeneration())) {
                    SubscriptionInfo2 haloEntitlement = SubscriptionViewModel2.findHaloEntitlement(list3, false);
                    // The entitlement is stored and observers notified only when VpnManager
                    // accepts it for this account generation; otherwise the purchase flow records
                    // the current elapsed-realtime position for the account.
                    if (VpnManager.getInstance().checkAndUpdate(haloEntitlement, accountGeneration, this.secondary)) {
                        subscriptionViewModel2.entitlement = haloEntitlement;
                        subscriptionViewModel2.notifyState();
                    } else {
                        subscriptionViewModel2.purchaseFlow.updatePosition(subscriptionViewModel2.accountId, SystemClock.elapsedRealtime(), true);
                    }
                }
                subscriptionViewModel2.onPurchaseResult(serverClock);
                return;
        }
    }

    /**
     * Fixes kind 3; its parameters come in a different order from the general constructor, with
     * the list before the clock and secondary last.
     */
    public DispatchTask(SubscriptionViewModel2 target, long primary, List payload, ServerClock argument, long secondary) {
        this.kind = 3;
        this.target = target;
        this.primary = primary;
        this.payload = payload;
        this.argument = argument;
        this.secondary = secondary;
    }
}
