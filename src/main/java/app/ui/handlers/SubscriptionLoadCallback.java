package app.ui.handlers;

import com.fenrivel.haloswan.pay.SubscriptionRecoveryState;

import java.util.List;

import org.json.JSONObject;

import app.auth.AuthManager;
import app.auth.JsonCallback;
import app.pendinglink.SubscriptionListener;

/**
 * One verification probe of a purchase or restore flow: the account's user info (signed in) or
 * the device's subscriptions (signed out). An active halo entitlement verifies the flow's
 * purchases; otherwise the probe is retried (scheduleRestoreRetry).
 */
public final class SubscriptionLoadCallback implements JsonCallback, SubscriptionListener {
    public final SubscriptionViewModel2 viewModel;
    public final long requestId;
    public final int attempt;

    public SubscriptionLoadCallback(SubscriptionViewModel2 viewModel, long requestId, int attempt) {
        this.viewModel = viewModel;
        this.requestId = requestId;
        this.attempt = attempt;
    }

    @Override
    public void onResponse(JSONObject json) {
        // The user info answer has updated the session's entitlements; FREE means not active yet.
        boolean active = json != null && !"FREE".equals(AuthManager.getInstance().getEntitlementTier());
        post(active);
    }

    @Override
    public void onSubscriptionsLoaded(List subscriptions) {
        post(SubscriptionViewModel2.findHaloEntitlement(subscriptions, true) != null);
    }

    public final void post(final boolean active) {
        viewModel.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                SubscriptionViewModel2 vm = viewModel;
                if (!vm.isCurrentRequest(requestId) || vm.action == SubscriptionRecoveryState.Action.NONE) {
                    return;
                }
                if (active) {
                    vm.verifiedProductIds.addAll(vm.purchasedProductIds);
                    if (vm.tryFinishWithVerified()) {
                        return;
                    }
                }
                vm.scheduleRestoreRetry(attempt, requestId);
            }
        });
    }
}
