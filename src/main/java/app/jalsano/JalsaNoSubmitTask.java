/*
 * Sends a login or register request built from an email and password. Mode 0 posts to the
 * transaction's /password endpoint and routes the result toward the LOGIN screen; any other mode
 * posts to /register with an empty name and routes toward VERIFY. Both paths first call
 * startLoading with the email and wrap its returned id in a VerifyOrNavigateCallback. A current
 * transaction is needed before anything is sent.
 */
package app.jalsano;

import app.authflow.AuthConfig;
import app.authflow.AuthManager;
import app.authflow.AuthTransaction;
import app.json.JsonResponseParser;
import app.responses.ResponseCallback;

import com.fenrivel.haloswan.ui.auth.JalsaNoViewModel;
import com.fenrivel.haloswan.ui.auth.VerifyOrNavigateCallback;

public final class JalsaNoSubmitTask implements Runnable{

    public final int mode;
    public final JalsaNoViewModel viewModel;
    public final String email;
    public final String password;

    /**
     * The last argument is the mode; AuthSubmitClickListener passes 1 for registration.
     */
    public JalsaNoSubmitTask(JalsaNoViewModel viewModel, String email, String password, int i) {this.mode=i; this.viewModel=viewModel; this.email=email; this.password=password;}

    public final void run(){
        switch (mode) {
            case 0:
                JalsaNoViewModel viewModel = this.viewModel;
                // Slots alternate key and value for buildJson, giving an object with email and
                // password.
                String[] fields = new String[4];
                fields[0] = "email";
                fields[1] = email;
                fields[2] = "password";
                // The loading call needs only slot 1, so it can run before the password slot is
                // filled; the returned id ties the callback to this attempt.
                long requestId = viewModel.startLoading(fields[1], false);
                AuthManager manager = viewModel.bootstrap;
                VerifyOrNavigateCallback callback =
                        new VerifyOrNavigateCallback(
                                viewModel, requestId, JalsaNoViewModel.Screen.LOGIN);
                // Throws NullPointerException here if the view model has no AuthManager.
                manager.getClass();
                fields[3] = this.password;
                org.json.JSONObject object = AuthManager.buildJson(fields);
                AuthTransaction transaction = manager.currentTransaction(callback);
                // With no current transaction, nothing is sent.
                if (transaction
                        != null) {
                    ResponseCallback helper =
                            new ResponseCallback(
                                    manager, transaction, callback, 22);
                    AuthConfig config = manager.config;
                    okhttp3.OkHttpClient client = config.client;
                    String transactionId = transaction.transactionId;
                    String challengeToken = transaction.challengeToken;
                    // The login path builds and sends the OkHttp request itself, passing the
                    // challenge token to createRequest, instead of using AuthConfig.post as the
                    // register path does.
                    String url = config.transactionUrl(transactionId, "/password");
                    okhttp3.Request request =
                            AuthConfig.createRequest(url, object, challengeToken, null);
                    AuthConfig.send(client, request, new JsonResponseParser(22), helper);
                    }
            break;

            default:
                viewModel = this.viewModel;
                String[] fields1 = new String[6];
                fields1[0] = "email";
                fields1[1] = email;
                fields1[2] = "password";
                long requestId1 = viewModel.startLoading(fields1[1], false);
                manager = viewModel.bootstrap;
                VerifyOrNavigateCallback callback1 =
                        new VerifyOrNavigateCallback(
                                viewModel, requestId1, JalsaNoViewModel.Screen.VERIFY);
                manager.getClass();
                fields1[3] = this.password;
                fields1[4] = "name";
                // The register body always carries a name key, sent as an empty string.
                fields1[5] = "";
                org.json.JSONObject object1 = AuthManager.buildJson(fields1);
                AuthTransaction transaction1 = manager.currentTransaction(callback1);
                if (transaction1 != null) {
                    ResponseCallback helper =
                            new ResponseCallback(
                                    manager, transaction1, callback1, 22);
                    manager.config.post(transaction1.transactionId, transaction1.challengeToken, "/register", object1, helper);
                    }
            break;
        }
    }
}
