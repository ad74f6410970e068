/*
 * Receives the results of the subscription view model's requests and hands each one to the view
 * model by posting a task built with the two stored ids. The account-deletion HTTP answer is
 * reduced to a success flag and goes through the same path as retry.
 */
package app.ui.handlers;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

import app.auth.JsonCallback;
import app.auth.SubscriptionsListener;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class AccountDeletionCallback implements JsonCallback, SubscriptionsListener, Callback {
    public final SubscriptionViewModel viewModel;
    public final long timestamp;
    /**
     * Both ids pass unchanged into every posted task; ViewModelTask checks them with isCurrent and
     * drops a stale result.
     */
    public final long requestId;

    public AccountDeletionCallback(SubscriptionViewModel viewModel, long timestamp, long requestId) {
        this.viewModel = viewModel;
        this.timestamp = timestamp;
        this.requestId = requestId;
    }

    @Override
    public void onResponse(JSONObject object) {
        SubscriptionViewModel model = this.viewModel;
        model.isSnapshotCurrent.post(new DeferredAction(model, this.timestamp, this.requestId, object, 4));
    }

    @Override
    public void onSubscriptions(ArrayList list) {
        SubscriptionViewModel model = this.viewModel;
        model.isSnapshotCurrent.post(new ViewModelTask(model, this.timestamp, this.requestId, list, 1));
    }

    public void retry(boolean success) {
        SubscriptionViewModel model = this.viewModel;
        model.isSnapshotCurrent.post(new AuthRetryTask(model, this.timestamp, this.requestId, success));
    }

    /**
     * Answer of the account deletion request: only a 2xx answer counts as deleted.
     */
    @Override
    public void onResponse(Call call, Response response) {
        boolean success = response.isSuccessful();
        // The body is never read, so the response is closed at once to release its connection
        // before the result is posted.
        response.close();
        retry(success);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        retry(false);
    }
}
