/*
 * Runs one of three preflight steps on a PreflightEvaluator, chosen by mode. Mode 0 starts the
 * check: it records the auth generation and login state, arms a 45-second timeout, and queries
 * billing purchases, the subscription cache and, when signed in, the auth manager's subscriptions.
 * Mode 1 marks the evaluator finished and cancels its timeout. Any other mode is the timeout
 * itself: each source still LOADING is marked FAILED and the evaluator decides with what it has.
 */
package app.billing;

import com.fenrivel.haloswan.pay.PurchasePreflightPolicy;

import app.auth.AuthCallback;
import app.auth.AuthManager;
import app.pendinglink.SubscriptionCache;

public final class PreflightTask implements Runnable {
    public final PreflightEvaluator preflight;

public final int mode;


public PreflightTask(final PreflightEvaluator preflight, final int mode) {
        this.mode = mode;
        this.preflight = preflight;
        }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                final PreflightEvaluator preflight = this.preflight;
                final PreflightCoordinator coordinator = preflight.coordinator;
                // Either flag stops a second start, so repeated posts of mode 0 query only once.
                if (preflight.finished || preflight.checkPending) {
                    return;
                }

                preflight.checkPending = true;
                final AuthManager am = AuthManager.getInstance();
                // Stored so later results can be compared against the account that started the
                // preflight.
                preflight.userId = am.currentGeneration();
                preflight.signedIn = am.isLoggedIn();
                // Posted before any query, so a source that never answers still leads to an
                // evaluation after 45000 ms.
                coordinator.mainHandler.postDelayed(preflight.timeoutTask, 45000L);
                coordinator.billing.refreshPurchases(false, new PreflightPurchasesListener(preflight));
                SubscriptionCache.getInstance().enqueueListener(new SubscriptionsListener(preflight));
                if (preflight.signedIn) {
                    am.fetchSubscriptions(new AuthCallback(preflight, 8));
                } else {
                    // Signed out there is nothing to fetch, so this source is ready and empty at
                    // once.
                    preflight.cachedState = PurchasePreflightPolicy.SourceState.READY_EMPTY;
                }
                return;
            }
            case 1: {
                PreflightEvaluator preflight = this.preflight;
                // Setting finished makes later results and the timeout return early.
                preflight.finished = true;
                preflight.pending = null;
                preflight.coordinator.mainHandler.removeCallbacks(preflight.timeoutTask);
                return;
            }
            default: {
                PreflightEvaluator preflight = this.preflight;
                if (preflight.finished) {
                    return;
                }
                // Sources that already answered keep their state; only those still waiting become
                // FAILED.
                if (preflight.localState == PurchasePreflightPolicy.SourceState.LOADING) {
                    preflight.localState = PurchasePreflightPolicy.SourceState.FAILED;
                }
                if (preflight.remoteState == PurchasePreflightPolicy.SourceState.LOADING) {
                    preflight.remoteState = PurchasePreflightPolicy.SourceState.FAILED;
                }
                if (preflight.cachedState == PurchasePreflightPolicy.SourceState.LOADING) {
                    preflight.cachedState = PurchasePreflightPolicy.SourceState.FAILED;
                }
                preflight.evaluate();
            }
        }
    }
}
