package responses;

import android.net.Uri;

import app.adapters.DispatchHolder;
import app.auth.AuthExchangeCallback;
import app.authflow.AuthManager;
import app.authflow.AuthTransaction;
import app.authflow.ResultListener;

import com.fenrivel.haloswan.ui.auth.ViewModelTicket;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;

/**
 * Finishes an AUTHORIZED native sign-in. The /claim answer's authorization code is exchanged at
 * the token endpoint of the native issuer with the transaction's PKCE verifier, nonce and state,
 * and AuthExchangeCallback (mode 1) checks the ID token and installs the session. Any failure goes
 * to the ticket as an unknown error and lets a later claim try again.
 */
public final class ClaimResponseHandler implements ResultListener {
    public final int kind;
    public final AuthManager manager;
    public final AuthTransaction transaction;
    public final ViewModelTicket ticket;
    public final boolean retried;

    public ClaimResponseHandler(int kind, AuthManager manager, AuthTransaction transaction, ViewModelTicket ticket, boolean retried) {
        this.kind = kind;
        this.manager = manager;
        this.transaction = transaction;
        this.ticket = ticket;
        this.retried = retried;
    }

    @Override
    public void onSuccess(Object result) {
        final String code = (String) result;
        // AppAuth's token request starts from the main thread.
        this.manager.handler.post(new Runnable() {
            @Override
            public void run() {
                exchange(code);
            }
        });
    }

    public final void exchange(String code) {
        AuthTransaction transaction = this.transaction;
        String base = app.auth.AuthManager.authBase();
        AuthorizationServiceConfiguration configuration = new AuthorizationServiceConfiguration(
                Uri.parse(base + "/protocol/openid-connect/auth"),
                Uri.parse(base + "/protocol/openid-connect/token"), null,
                Uri.parse(base + "/protocol/openid-connect/end-session"));
        // The transaction keeps the verifier in provider, the nonce in redirectUrl and the state
        // in callbackUrl (the values the start request was made with).
        AuthorizationRequest request = new AuthorizationRequest.Builder(configuration, "YOUR_CLIENT_ID", ResponseTypeValues.CODE, Uri.parse("exampleauth://callback"))
                .setScope(app.auth.AuthManager.SCOPE)
                .setCodeVerifier(transaction.provider)
                .setNonce(transaction.redirectUrl)
                .setState(transaction.callbackUrl)
                .build();
        AuthorizationResponse response = new AuthorizationResponse.Builder(request)
                .setAuthorizationCode(code)
                .setState(transaction.callbackUrl)
                .build();
        app.auth.AuthManager owner = app.auth.AuthManager.getInstance();
        try {
            owner.getTokenService(this.manager.context).performTokenRequest(response.createTokenExchangeRequest(),
                    new AuthExchangeCallback(owner, transaction.generation, this, transaction.redirectUrl, response));
        } catch (RuntimeException e) {
            failWith(e.getMessage());
        }
    }

    @Override
    public void onError(DispatchHolder error) {
        this.manager.failTransaction(this.transaction, error);
        failWith("claim failed: " + error.first);
    }

    public final void failWith(String message) {
        this.manager.polling.set(false);
        this.manager.postUiResult(this.ticket, message);
    }
}
