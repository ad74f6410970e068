/*
 * Bridges subscription cache loads into the preflight by posting the loaded list to the
 * coordinator's main handler as a mode 0 PurchaseResultTask.
 */
package app.billing;

import java.util.List;

import app.pendinglink.SubscriptionListener;

public final class SubscriptionsListener implements SubscriptionListener {
    public final PreflightEvaluator preflight;

    public SubscriptionsListener(PreflightEvaluator preflight) {
        this.preflight = preflight;
    }

    @Override
    public void onSubscriptionsLoaded(List list) {
        final PreflightEvaluator preflight = this.preflight;
        final PreflightCoordinator coordinator = preflight.coordinator;
        coordinator.mainHandler.post(new PurchaseResultTask(preflight, list, 0));
    }
}
