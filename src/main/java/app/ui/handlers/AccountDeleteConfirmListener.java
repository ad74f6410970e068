package app.ui.handlers;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.SystemClock;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.fenrivel.haloswan.ui.AccountOtherActivity;

import app.auth.AccountGenerationTag;
import app.auth.AuthManager;
import app.network.ApiCallback;
import app.session.AuthResponseHandler;

/**
 * Confirm button of the delete dialog; generation is the session generation captured when the
 * dialog opened.
 */
public final class AccountDeleteConfirmListener implements DialogInterface.OnClickListener {
    public final AccountOtherActivity activity;
    public final long generation;

    public AccountDeleteConfirmListener(AccountOtherActivity activity, long generation) {
        this.activity = activity;
        this.generation = generation;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        SubscriptionViewModel viewModel = activity.viewModel;
        AuthManager authManager = viewModel.authManager;
        // deleteState above 0 means a request is under way, so repeated taps are ignored.
        if (viewModel.deleteState <= 0 && authManager.isLoggedIn()) {
            long current = authManager.currentGeneration();
            long generation = this.generation;
            // A session switch or a throttle refusal drops the tap with no feedback.
            if (generation == current && viewModel.throttle.allow(viewModel.throttleKey, SystemClock.elapsedRealtime(), true)) {
                // The counter increments before use, so the first request gets id 1.
                long requestId = viewModel.requestCounter += 1L;
                viewModel.deleteState = 1;
                viewModel.deleteError = 0;
                // The in-progress state is published before the request is sent.
                viewModel.publishState(false);
                AccountDeletionCallback callback = new AccountDeletionCallback(viewModel, requestId, generation);
                // The session may have changed while the dialog was open.
                if (authManager.isLoggedIn() && generation == authManager.currentGeneration()) {
                    String url = "https://accounts.example/api/v1/account-deletion/request?appId="
                            + Uri.encode("YOUR_APP_ID");
                    hn.j0 builder = new hn.j0();
                    builder.h(url);
                    builder.g(AccountGenerationTag.class, new AccountGenerationTag(generation));
                    builder.f(hn.r0_2.create("", bd.c_2.B("application/json")));
                    hn.k0_2 request = new hn.k0_2(builder);
                    ln.n_2 call = AuthManager.httpClient().b(request);
                    AuthResponseHandler responseHandler = new AuthResponseHandler(authManager, 1);
                    // enqueue returns at once; the result arrives later through the callback.
                    FirebasePerfOkHttpClient.enqueue(call, new ApiCallback(generation, responseHandler, callback, 1));
                    return;
                }
                // The session changed between the checks, so failure is reported instead of
                // sending.
                callback.retry(false);
            }
        }
    }
}
