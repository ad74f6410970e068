/*
 * Receives loaded subscriptions for the About screen and moves the work to the UI thread. It hands
 * runOnUiThread a DispatchTask that carries the activity, userId, sessionId, the AuthManager, the
 * list and the code 1.
 */
package app.ui.handlers;

import com.fenrivel.haloswan.ui.AboutActivity;

import java.util.List;

import app.auth.AuthManager;
import app.billing.DispatchTask;
import app.pendinglink.SubscriptionListener;

public final class AboutResultCallback implements SubscriptionListener {
    public final AuthManager store;
    public final AboutActivity activity;
    public final long userId;
    public final long sessionId;

    public AboutResultCallback(AboutActivity aboutActivity, long j, long j2, AuthManager authManager) {
        this.activity = aboutActivity;
        this.userId = j;
        this.sessionId = j2;
        this.store = authManager;
    }

    @Override
    public final void onSubscriptionsLoaded(List list) {
        int i = AboutActivity.SCREEN_STATE;
        // runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise.
        this.activity.runOnUiThread(new DispatchTask(this.activity, this.userId, this.sessionId, this.store, list, 1));
    }
}
