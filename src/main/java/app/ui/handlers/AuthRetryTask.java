/*
 * Applies a posted auth-attempt result to a SubscriptionViewModel, but only while the stored
 * session and attempt ids are still current there. Success logs out, resets the session and
 * publishes true. Failure records an error message and count, publishes false and may trigger a
 * forced refresh.
 */
package app.ui.handlers;

import com.fenrivel.haloswan.R;

public final class AuthRetryTask implements Runnable {
    public final SubscriptionViewModel target;
    public final boolean success;
    public final long sessionId;
    public final long attemptId;

    public AuthRetryTask(SubscriptionViewModel target, long sessionId, long attemptId, boolean success) {
        this.target = target;
        this.success = success;
        this.sessionId = sessionId;
        this.attemptId = attemptId;
    }

    @Override
    public final void run() {
        SubscriptionViewModel target = this.target;
        // A superseded session or attempt returns before any state changes, so a late result
        // cannot overwrite a newer one.
        if (!target.isCurrent(sessionId, attemptId)) {
            return;
        }
        target.pendingRequests = 0;
        if (success) {
            target.session.logout();
            target.resetSession();
            target.publish(true);
        } else {
            target.errorMessageRes = R.string.native_auth_unknown_error;
            target.errorCount++;
            target.publish(false);
            // The retry policy decides per current user; the refresh runs after publish(false), so
            // the failure is published first.
            if (target.retryPolicy.shouldRetry(target.currentUserId)) {
                target.refresh(true);
            }
        }
    }
}
