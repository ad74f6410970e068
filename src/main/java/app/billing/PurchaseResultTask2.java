/*
 * Processes a completed purchases query for PayManager. Results from a superseded client
 * generation are dropped. Successful results of the active query go to the purchase reporter's
 * gate. The result is then either retried or delivered to the listener. A retry is a
 * VpnTaskRunnable posted on the manager's main handler with the current retry count, start time
 * and listener.
 */
package app.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.fenrivel.haloswan.pay.PayManager;
import app.auth.AuthManager;
import app.vpn.VpnTaskRunnable;

import java.util.Collections;
import java.util.List;

/** Handles a purchases query result on the main thread and retries a retryable failure once. */
public final class PurchaseResultTask2 implements Runnable {
    public final PayManager manager; public final int requestCode; public final List purchases;
    public final PurchasesQueryListener listener; public final long startTime; public final BillingResult result;
    public final PurchaseResponseHandler responseHandler; public final int retryCount;

    public PurchaseResultTask2(final PayManager manager, final int requestCode, final List purchases,
                               final PurchasesQueryListener listener, final long startTime, final BillingResult result,
                               final PurchaseResponseHandler responseHandler, final int retryCount) {
        this.manager = manager; this.requestCode = requestCode; this.purchases = purchases; this.listener = listener;
        this.startTime = startTime; this.result = result; this.responseHandler = responseHandler; this.retryCount = retryCount;
    }

    /**
     * Ignores results of superseded queries, reports successful results of the active query and passes the
     * result to the listener unless it is retried.
     */
    @Override
    public final void run() {
        final PurchaseResponseHandler responseHandler = this.responseHandler;
        final PayManager manager = this.manager;
        final int currentGen = manager.clientGeneration;
        final int myGen = requestCode;
        // requestCode holds the generation captured when the query started. A mismatch means the
        // client was replaced, and this task then delivers nothing to the listener.
        if (myGen != currentGen) {
            // A newer purchases query owns this listener.
            return;
        }
        final List purchases = this.purchases;
        final PurchasesQueryListener listener = this.listener;
        // A null list becomes an ERROR result with an empty list, so the listener never receives
        // null purchases. No retry is attempted in this case.
        if (purchases == null) {
            listener.onPurchasesResponse(ResponseMapper.buildResult(BillingClient.BillingResponseCode.ERROR,
                    "null purchases response"), Collections.emptyList());
            return;
        }
        final long startTime = this.startTime;
        final BillingResult result = this.result;
        // Purchases are reported only for the query whose start time matches activeQueryTime. An
        // older overlapping query in the same generation therefore does not override newer state.
        if (startTime == manager.activeQueryTime && result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            final PurchaseStateReporter reporter = manager.purchaseReporter;
            final long generation = AuthManager.getInstance().currentGeneration();
            final boolean restoring = manager.restoring;
            // Exceptions from the gate are swallowed, so a reporting failure still lets the
            // listener receive the result.
            try {
                reporter.gate.handlePurchaseUpdates(responseHandler, generation, myGen,
                        PurchaseStateReporter.toRecords(purchases), restoring);
            } catch (final RuntimeException ignored) {
            }
        }
        // 101 is the error code applied to OK and unmapped responses. Only outcome.retryable
        // decides anything below.
        final BillingOutcome outcome = ResponseMapper.mapResult(manager.application, result, 101);
        purchases.size();
        outcome.describe();
        // Retryable outcomes come only from SERVICE_UNAVAILABLE, SERVICE_DISCONNECTED,
        // NETWORK_ERROR or -3, and only when no funds or eligibility sub-response is present.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK && outcome.retryable) {
            final int retryCount = this.retryCount;
            // With retryCount 0 the query is retried after 700 ms. With 1 or more, the failure
            // goes straight to the listener.
            if (retryCount < 1) {
                // Retry once after a short delay.
                manager.mainHandler.postDelayed(new VpnTaskRunnable(manager, retryCount, startTime, listener, 2), 700L);
                return;
            }
        }
        listener.onPurchasesResponse(result, purchases);
    }
}
