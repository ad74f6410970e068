package app.jalsano;

import com.fenrivel.haloswan.ui.auth.AppleLaunchCallback;
import com.fenrivel.haloswan.ui.auth.JalsaNoViewModel;

import app.authflow.ApiClient;
import app.authflow.AuthFlowClient;
import app.authflow.AuthTransaction;
import app.json.JsonResponseParser;
import app.net.HttpRequest;
import app.responses.ResponseCallback;

import org.json.JSONObject;

/**
 * Mode 0 polls, mode 1 emits the Google launch effect, and any other mode starts or resumes Apple
 * sign-in.
 */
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
                this.model.startPolling();
                return;
            case 1:
                this.model.emitEffect(JalsaNoViewModel.EffectType.LAUNCH_GOOGLE, null);
                return;
            default: {
                JalsaNoViewModel viewModel = this.model;
                AuthTransaction transaction = viewModel.bootstrap.transaction;
                // An Apple sign-in already pending resumes polling instead of starting a new one.
                if (transaction != null && transaction.applePending) {
                    AuthTransaction current = viewModel.bootstrap.transaction;
                    if (current != null && current.applePending) {
                        viewModel.polling = true;
                        viewModel.startPolling();
                    } else {
                        viewModel.showUnknownError();
                    }
                } else {
                    // Otherwise a new attempt begins with the current message. POST /apple/start
                    // is sent only if requireTransaction returns a transaction.
                    long attempt = viewModel.beginAttempt(viewModel.currentState().message, false);
                    AuthFlowClient client = viewModel.bootstrap;
                    AppleLaunchCallback callback = new AppleLaunchCallback(viewModel, attempt);
                    AuthTransaction started = client.requireTransaction(callback);
                    if (started != null) {
                        ApiClient api = client.api;
                        String transactionId = started.transactionId;
                        String token = started.token;
                        ResponseCallback responseCallback = new ResponseCallback(client, started, callback, 21);
                        // The request has an empty JSON body and carries the transaction's token.
                        HttpRequest request = ApiClient.postRequest(api.buildUrl(transactionId, "/apple/start"), new JSONObject(), token, null);
                        ApiClient.enqueue(api.executor, request, new JsonResponseParser(25), responseCallback);
                    }
                }
                return;
            }
        }
    }
}
