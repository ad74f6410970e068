/*
 * Runs one of three deferred view-model tasks chosen by mode: 0 polls, 1 emits the Google launch
 * effect, and any other value starts or resumes the Apple sign-in. Instances are handed to
 * requestAction or posted to a view. As a result, run executes later and reads the view model's
 * state as it is at that moment, not as it was at construction.
 */
package app.jalsano;

import com.fenrivel.haloswan.ui.auth.AppleLaunchCallback;
import com.fenrivel.haloswan.ui.auth.JalsaNoViewModel;

import app.authflow.AuthConfig;
import app.authflow.AuthManager;
import app.authflow.AuthTransaction;
import app.json.JsonResponseParser;
import app.responses.ResponseCallback;

import okhttp3.Request;

import org.json.JSONObject;

public final class AuthRunnable implements Runnable {
    public final int mode;
    public final JalsaNoViewModel model;

    public AuthRunnable(JalsaNoViewModel model, int mode) {
        this.mode = mode;
        this.model = model;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.model.schedulePoll();
                return;
            case 1:
                this.model.emitEffect(JalsaNoViewModel.EffectType.LAUNCH_GOOGLE, null);
                return;
            default: {
                JalsaNoViewModel viewModel = this.model;
                AuthTransaction transaction = viewModel.bootstrap.transaction;
                // A transaction that is still pending means an earlier Apple attempt is already
                // under way, so polling resumes instead of a second attempt being opened. The
                // polling flag is set before schedulePoll because the activity's renderer reads it
                // to pick the waiting texts.
                if (transaction != null && transaction.pending) {
                    AuthTransaction current = viewModel.bootstrap.transaction;
                    if (current != null && current.pending) {
                        viewModel.polling = true;
                        viewModel.schedulePoll();
                    } else {
                        viewModel.showUnknownError();
                    }
                } else {
                    // Otherwise a new attempt begins with the current message. POST /apple/start
                    // is sent only if currentTransaction returns a transaction.
                    long attempt = viewModel.startLoading(viewModel.currentState().message, false);
                    AuthManager client = viewModel.bootstrap;
                    AppleLaunchCallback callback = new AppleLaunchCallback(viewModel, attempt);
                    AuthTransaction started = client.currentTransaction(callback);
                    if (started != null) {
                        AuthConfig api = client.config;
                        String transactionId = started.transactionId;
                        String token = started.challengeToken;
                        ResponseCallback responseCallback = new ResponseCallback(client, started, callback, 21);
                        Request request = AuthConfig.createRequest(api.transactionUrl(transactionId, "/apple/start"), new JSONObject(), token, null);
                        AuthConfig.send(api.client, request, new JsonResponseParser(25), responseCallback);
                    }
                }
                return;
            }
        }
    }
}
