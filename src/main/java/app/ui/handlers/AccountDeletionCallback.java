package app.ui.handlers;

import java.util.ArrayList;

import org.json.JSONObject;

import app.auth.JsonCallback;
import app.auth.SubscriptionsListener;

/**
 * Reposts every result to the view model's handler with the same two ids, which ViewModelTask
 * checks with isSnapshotCurrent before applying anything.
 */
public final class AccountDeletionCallback implements JsonCallback, SubscriptionsListener {
    public final SubscriptionViewModel viewModel;
    public final long timestamp;
    public final long requestId;

    public AccountDeletionCallback(SubscriptionViewModel viewModel, long timestamp, long requestId) {
        this.viewModel = viewModel;
        this.timestamp = timestamp;
        this.requestId = requestId;
    }

    @Override
    public void onJson(JSONObject object) {
        SubscriptionViewModel model = this.viewModel;
        model.handler.post(new DeferredAction(model, this.timestamp, this.requestId, object, 4));
    }

    @Override
    public void onSubscriptions(ArrayList list) {
        SubscriptionViewModel model = this.viewModel;
        model.handler.post(new ViewModelTask(model, this.timestamp, this.requestId, list, 1));
    }

    /**
     * Called with false when the request could not be sent because the session changed.
     */
    public void retry(boolean success) {
        SubscriptionViewModel model = this.viewModel;
        model.handler.post(new AuthRetryTask(model, this.timestamp, this.requestId, success));
    }
}
