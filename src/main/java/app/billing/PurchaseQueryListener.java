/*
 * Handles the reply to a restore-purchases query started by PayManager. It ignores replies for an
 * older restore attempt, a finished restore or an earlier auth session, then cancels the pending
 * timeout. On failure it ends the restore, reports the mapped error and posts a failure action to
 * the view model's main handler. On success it records each purchased token in the link service's
 * token states, forwards the list to the manager's purchases listener and posts a success action.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.fenrivel.haloswan.pay.PayManager;
import com.fenrivel.haloswan.pay.link.PurchaseLinkService;

import app.auth.AuthManager;
import app.callbacks.VpnAnalytics;
import app.ui.handlers.DeferredAction;
import app.ui.handlers.RetryToken;
import app.ui.handlers.SubscriptionViewModel2;
import app.cache2.EntryFactory;
import app.tokens.TokenStateStore;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class PurchaseQueryListener implements PurchasesResponseListener2 {
    public final int requestCode;
    public final long queryStartTime;
    public final Runnable timeoutDismisser;
    public final RetryToken queryContext;
    public final long startTime;
    public final PayManager host;

    public PurchaseQueryListener(PayManager host, int requestCode, long startTime, Runnable timeoutDismisser, RetryToken queryContext, long queryStartTime) {
        this.host = host;
        this.requestCode = requestCode;
        this.startTime = startTime;
        this.timeoutDismisser = timeoutDismisser;
        this.queryContext = queryContext;
        this.queryStartTime = queryStartTime;
    }

    @Override
    public final void onPurchasesResponse(BillingResult billingResult, List list) {
        BillingResult billingResult2 = billingResult;
        RetryToken ctx = queryContext;
        SubscriptionViewModel2 vm = ctx.owner;
        PayManager manager = host;
        int currentConnId = manager.restoreAttempt;
        // requestCode must equal the current restoreAttempt, restoring must still be true, and
        // startTime must equal the current auth generation.
        if (requestCode != currentConnId || !manager.restoring || startTime != AuthManager.getInstance().currentGeneration()) {
            return;
        }
        // Removing the timeout runnable first keeps it from firing after this reply has been
        // handled.
        manager.mainHandler.removeCallbacks(timeoutDismisser);
        BillingOutcome mapResult = ResponseMapper.mapResult(manager.application, billingResult2, 101);
        list.size();
        mapResult.describe();
        if (billingResult.getResponseCode() != 0) {
            // Clearing restoring makes the guard above drop any later reply for this attempt.
            manager.restoring = false;
            mapResult.describe();
            manager.notifyResult(mapResult.errorCode, mapResult.message);
            VpnAnalytics.logRestorePurchaseFailure(mapResult.describe());
            vm.mainHandler.post(new DeferredAction(ctx, ctx.requestId, ctx.attempt, mapResult, 2));
            return;
        }
        for (Purchase purchase : (List<Purchase>) list) {
            // Only purchases in state 1, PURCHASED in the billing library, are recorded.
            if (purchase.getPurchaseState() == 1) {
                PurchaseLinkService linkSvc = PurchaseLinkService.getInstance();
                String purchaseToken = purchase.getPurchaseToken();
                long j = this.startTime;
                // The generation is checked again for each purchase, so a session change during
                // the loop skips the remaining tokens.
                if (j != AuthManager.getInstance().currentGeneration()) {
                    continue;
                }
                TokenStateStore tokenStates = linkSvc.tokenStates;
                boolean loggedIn = AuthManager.getInstance().isLoggedIn();
                // Null or empty tokens are skipped; otherwise the token's entry is computed
                // atomically from login state, session generation and query start time.
                if (purchaseToken != null && !purchaseToken.isEmpty()) {
                    ((ConcurrentHashMap) tokenStates.entries).compute(purchaseToken, new EntryFactory(loggedIn, j, this.queryStartTime));
                }
            }
        }
        // The full list, including purchases in other states, goes to the manager's listener
        // before the success action is posted.
        manager.purchasesResponseListener.onQueryPurchasesResponse(billingResult2, list);
        List finalList2 = list;
        vm.mainHandler.post(new DeferredAction(ctx, ctx.requestId, ctx.attempt, finalList2, 3));
    }
}
