/*
 * Tracks one launch attempt of a home offer purchase flow and ends it at most once. complete,
 * abandon and the eligibility-failure path share the finished flag. Each ending logs a status
 * through analyticsLogger, removes any timeout task from PayManager's main handler, clears
 * PayManager.activeHomeOffer if it still points here, and drops the activity reference. complete
 * also reports the outcome to the waiting SubscriptionViewModel2 request, while abandon discards
 * it, and cancel reaches abandon on the main thread.
 */
package app.billing;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import app.adapter.TaggedAdapter;
import app.billing2.HomeOfferSpec;
import app.eligibility.EligibilityCheck;
import app.offer.state.OfferStateStore;
import app.ui.handlers.PendingOperation;
import app.ui.handlers.SubscriptionViewModel2;

import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.pay.PayManager;
import com.fenrivel.haloswan.pay.SubscriptionRecoveryState;
import com.fenrivel.haloswan.pay.homeoffer.HomeOfferLaunchResult;

import java.lang.ref.WeakReference;

public final class HomeOfferLauncher implements Cancellable {

    public final PayManager billing;
    public final PreflightResult preflightResult;

    public final EligibilityCheck eligibility;
    /**
     * Held weakly so a pending launch does not keep the activity alive; resumedActivity reads it,
     * and every ending clears it.
     */
    public final WeakReference<AppCompatActivity> activityRef;
    public final HomeOfferSpec analyticsSource;
    public final OfferStateStore analyticsLogger;
    /**
     * Compared with PayManager.homeOfferStamp in checkEligibility to detect that a newer launch
     * has replaced this one.
     */
    public long launchStamp;

    /**
     * Taken once by complete and nulled there and in abandon, so the request is notified at most
     * once.
     */
    public PendingOperation pendingPurchase;

    public TimeoutTask2 timeoutTask;

    public boolean finished;

    public HomeOfferLauncher(PayManager payManager,
                             AppCompatActivity activity,
                             HomeOfferSpec analyticsSource,
                             PreflightResult preflightResult,
                             EligibilityCheck eligibility,
                             PendingOperation pendingPurchase) {
        this.billing = payManager;
        this.activityRef = new WeakReference<>(activity);
        this.analyticsSource = analyticsSource;
        this.analyticsLogger = new OfferStateStore(analyticsSource);
        this.preflightResult = preflightResult;
        this.eligibility = eligibility;
        this.pendingPurchase = pendingPurchase;
    }

    public final void completeWithStatus(HomeOfferLaunchResult.Status status) {
        complete(new TaggedAdapter(status, 26));
    }

    public final void complete(TaggedAdapter result) {
        // Later calls become no-ops, for example a timeout that fires after an explicit
        // completion.
        if (finished) return;
        finished = true;
        HomeOfferLaunchResult.Status status = (HomeOfferLaunchResult.Status) result.getDelegate();
        com.bumptech.glide.d_2.z(analyticsLogger, status.name());
        if (timeoutTask != null) {
            billing.mainHandler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
        // The active slot is cleared only if no newer launcher has taken it.
        if (billing.activeHomeOffer == this) billing.activeHomeOffer = null;
        activityRef.clear();
        PendingOperation pending = pendingPurchase;
        pendingPurchase = null;
        if (pending == null) return;
        try {
            SubscriptionViewModel2 request = pending.request;
            // A request that has since been replaced is left untouched.
            if (!request.isCurrentRequest(pending.id)) return;
            if (request.action == SubscriptionRecoveryState.Action.PURCHASE) {
                request.pendingTask = null;
                HomeOfferLaunchResult.Status launchStatus = (HomeOfferLaunchResult.Status) result.getDelegate();
                // For a PURCHASE action, pendingTask is cleared either way, and any status other
                // than LAUNCHED shows the purchase-failed error.
                if (launchStatus != HomeOfferLaunchResult.Status.LAUNCHED) {
                    request.showStringError(R.string.pay_purchase_failed, true);
                }
            }
        } catch (RuntimeException e) {
            String message = "Home Offer completion callback failed: " + e.getClass().getSimpleName();
        }
    }

    public final void abandon() {
        if (finished) return;
        finished = true;
        com.bumptech.glide.d_2.z(analyticsLogger, "ABANDONED");
        if (timeoutTask != null) {
            billing.mainHandler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
        if (billing.activeHomeOffer == this) billing.activeHomeOffer = null;
        activityRef.clear();
        pendingPurchase = null;
    }

    public final boolean checkEligibility() {
        if (finished) return false;
        // A finished launcher, one no longer active, or one with an outdated stamp returns false
        // without checking eligibility or completing.
        if (billing.activeHomeOffer != this || launchStamp != billing.homeOfferStamp) return false;
        boolean verdict;
        try {
            verdict = eligibility.getAsBoolean();
        } catch (RuntimeException ignored) {
            verdict = false;
        }
        if (!verdict) {
            analyticsLogger.setFailureReason("eligibility_changed");
            completeWithStatus(HomeOfferLaunchResult.Status.STALE_IDENTITY);
        }
        return verdict;
    }

    public final AppCompatActivity resumedActivity() {
        AppCompatActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return null;
        // Callers get null for a finishing, destroyed or not-yet-resumed activity, so only a
        // foreground screen is handed out.
        if (!activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) return null;
        return activity;
    }

    @Override
    public final void cancel() {
        // Off the main thread, a TimeoutTask2 of kind 0 is posted to the main handler instead of
        // calling abandon directly.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            abandon();
        } else {
            billing.mainHandler.post(new TimeoutTask2(this, 0));
        }
    }

    /**
     * Records the reason as an internal exception, completes as BILLING_ERROR, and then lets
     * PayManager handle the launch failure.
     */
    public final void onInternalError(RuntimeException error, String context) {
        analyticsLogger.setFailureReason("internal_exception");
        completeWithStatus(HomeOfferLaunchResult.Status.BILLING_ERROR);
        billing.handleLaunchFailure();
    }
}
