/*
 * Sends the account-deletion request when the user confirms the delete dialog, but only for the
 * session generation captured when that dialog was built and only while no other request is
 * pending. It marks the view model busy and publishes that state before the request leaves. The
 * outcome then goes to an AccountDeletionCallback, which posts it back to the view model.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.SystemClock;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.fenrivel.haloswan.ui.AccountOtherActivity;

import app.auth.AuthManager;
import app.auth.Generation;
import com.fenrivel.haloswan.SwanApplication;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public final class AccountDeleteConfirmListener implements DialogInterface.OnClickListener {
    public final AccountOtherActivity activity;
    /**
     * Session generation the dialog was opened for; a logout or account switch since then makes
     * the click do nothing.
     */
    public final long generation;

    public AccountDeleteConfirmListener(AccountOtherActivity activity, long generation) {
        this.activity = activity;
        this.generation = generation;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        SubscriptionViewModel viewModel = activity.viewModel;
        AuthManager authManager = viewModel.session;
        if (viewModel.pendingRequests <= 0 && authManager.isLoggedIn()) {
            long current = authManager.currentGeneration();
            long generation = this.generation;
            // tryAcquire runs only after the generation matches, because && stops at the first
            // false test.
            if (generation == current && viewModel.retryPolicy.tryAcquire(viewModel.currentUserId, SystemClock.elapsedRealtime(), true)) {
                // The incremented publishState becomes this request's id, so an earlier request's
                // callback carries an older value.
                long requestId = viewModel.publishState += 1L;
                viewModel.pendingRequests = 1;
                viewModel.errorMessageRes = 0;
                viewModel.publish(false);
                // The callback receives the new request id and the generation and passes both on
                // to each task it posts.
                AccountDeletionCallback callback = new AccountDeletionCallback(viewModel, requestId, generation);
                // The session may have changed while the dialog was open.
                if (authManager.isLoggedIn() && generation == authManager.currentGeneration()) {
                    String url = SwanApplication.getInstance().configLoader.get("host.accounts.example", "https://accounts.example") + "/api/v1/account-deletion/request?appId="
                            + Uri.encode("YOUR_APP_ID");
                    Request.Builder builder = new Request.Builder();
                    builder.url(url);
                    builder.tag(Generation.class, new Generation(generation));
                    // The endpoint takes an empty JSON-typed body; the app id travels in the query
                    // string.
                    builder.post(RequestBody.create("", MediaType.get("application/json")));
                    Request request = builder.build();
                    Call call = AuthManager.getHttpClient().newCall(request);
                    FirebasePerfOkHttpClient.enqueue(call, callback);
                    return;
                }
                // A session change inside this window is reported through the callback as an
                // unsuccessful result, the same as a failed call.
                callback.retry(false);
            }
        }
    }
}
