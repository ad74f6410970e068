package app.glue;

import com.fenrivel.haloswan.auth.AuthTokenResult;

import app.auth.AuthResult;
import app.auth.AuthResultCallback;
import app.auth.StringCallback;

/**
 * Kind 29: hands the access token of a token request (AuthManager.fetchAccessToken) to a
 * StringCallback: the token on SUCCESS, null for every other status, so the callback takes its
 * no-token path.
 */
public final class CallbackWrapper implements AuthResultCallback {
    public final StringCallback target;
    public final int kind;

    public CallbackWrapper(StringCallback target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onAuthResult(AuthResult result) {
        target.onValue(result != null && result.status == AuthTokenResult.Status.SUCCESS ? result.token : null);
    }
}
