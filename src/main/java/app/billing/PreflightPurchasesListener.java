/*
 * Receives the billing library's purchases response for a preflight and re-posts it, with its
 * result and list, onto the coordinator's main handler, so the preflight is updated on the main
 * thread rather than the callback thread.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;

import java.util.List;

import app.dispatch3.SwitchRunnable;

public final class PreflightPurchasesListener implements PurchasesResponseListener2 {
    public final PreflightEvaluator preflight;

    public PreflightPurchasesListener(PreflightEvaluator preflight) {
        this.preflight = preflight;
    }

    @Override
    public void onPurchasesResponse(BillingResult result, List list) {
        final PreflightEvaluator preflight = this.preflight;
        final PreflightCoordinator coordinator = preflight.coordinator;
        coordinator.mainHandler.post(new SwitchRunnable(preflight, result, list, 8));
    }
}
