/*
 * Finishes an AppAuth token exchange for AuthManager in one of two branches picked by mode. Each
 * branch rejects a reply whose captured generation is no longer valid and fails when no token
 * response came back. It then rechecks the generation inside the owner's lock and installs and
 * persists the new AuthState. Once the state is installed, cached entitlements are dropped if the
 * user ID changed, and device info upload and a user info fetch are started. The web branch ends
 * by posting a PostAuthTask. The native branch validates the ID token first, and at the end claims
 * the callback's transaction and clears the manager's polling flag.
 */
package app.auth;

import app.authflow.AuthTransaction;
import app.core.BitSetDelegate;
import app.core.DispatchTask;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fenrivel.haloswan.auth.nativeflow.JalsaNoStatus;
import com.fenrivel.haloswan.ui.auth.ViewModelTicket;

import dispatch.PostAuthTask;

import responses.ClaimResponseHandler;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.TokenResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import util.functional.TimeSupplier;

/**
 * Serves two flows chosen by mode. Mode 0 (web) pairs a BitSetDelegate target with an AuthState
 * request. Mode 1 (native) pairs a ClaimResponseHandler with an AuthorizationResponse. The casts
 * in onTokenRequestCompleted depend on this pairing.
 */
public final class AuthExchangeCallback implements AuthorizationService.TokenResponseCallback {

    public final int mode;
    public final AuthManager owner;
    /**
     * Owner generation captured when the exchange began. Each branch checks it before the lock and
     * again inside it, so a reply that arrives after a newer state was installed is rejected.
     */
    public final long generation;
    public final Object target;
    /**
     * Holds the previous user ID in mode 0, and in mode 1 the nonce the ID token must echo.
     */
    public final String nonce;
    public final Object request;

    public AuthExchangeCallback(AuthManager owner, long generation,
                                BitSetDelegate callback, AuthState authState, String previousUserId) {
        this.mode = 0;
        this.owner = owner;
        this.generation = generation;
        this.target = callback;
        this.request = authState;
        this.nonce = previousUserId;
    }

    public AuthExchangeCallback(AuthManager owner, long generation,
                                ClaimResponseHandler callback, String nonce, AuthorizationResponse request) {
        this.mode = 1;
        this.owner = owner;
        this.generation = generation;
        this.target = callback;
        this.nonce = nonce;
        this.request = request;
    }

    @Override
    public void onTokenRequestCompleted(TokenResponse response, AuthorizationException ex) {
        // Any mode other than 0 takes the native branch.
        switch (mode) {
            case 0: {
                AuthManager owner = this.owner;
                long generation = this.generation;
                BitSetDelegate callback = (BitSetDelegate) this.target;
                String previousUserId = this.nonce;

                if (!owner.generationHolder.isValid(generation)) {
                    callback.onAuthFailed("stale google web auth response");
                    return;
                }
                if (response == null) {
                    // Only the web branch bumps the owner's generation when the exchange returns
                    // no token.
                    owner.bumpGeneration(generation);
                    String error = ex != null ? ex.toJsonString() : "token exchange failed";
                    callback.onAuthFailed(error);
                    return;
                }

                AuthState authState = (AuthState) this.request;
                // AppAuth merges the token response into the AuthState that made the authorization
                // request.
                authState.update(response, ex);

                long newGeneration;
                synchronized (owner) {
                    // Rechecked under the lock because the state could have changed while the
                    // response was merged outside it.
                    if (!owner.generationHolder.isValid(generation)) {
                        callback.onAuthFailed("stale google web auth response");
                        return;
                    }
                    newGeneration = owner.setAuthState(authState);
                    // If notifyStateChanged can't save the state, the new state is rolled back and
                    // the flow fails with a storage error.
                    if (!owner.notifyStateChanged(authState, newGeneration)) {
                        owner.resetStateIfCurrent(authState, newGeneration);
                        callback.onAuthFailed("secure auth storage unavailable");
                        return;
                    }
                }

                // isCurrent is checked against the generation returned by setAuthState, so the
                // follow-up work is skipped if another state replaced this one after the lock was
                // released.
                if (owner.isCurrent(authState, newGeneration)) {
                    if (!TextUtils.equals(previousUserId, owner.getUserId())) {
                        owner.entitlements = null;
                    }
                    owner.uploadDeviceInfo();
                    owner.isLoggedIn();
                    owner.fetchUserInfo(null);
                    // The last step is handed to a PostAuthTask on the main looper, together with
                    // the new generation.
                    new Handler(Looper.getMainLooper()).post(
                            new PostAuthTask(owner, authState, newGeneration, callback, 3));
                } else {
                    callback.onAuthFailed("stale google web auth response");
                }
                break;
            }
            default: {
                AuthManager owner = this.owner;
                long generation = this.generation;
                ClaimResponseHandler callback = (ClaimResponseHandler) this.target;
                String nonce = this.nonce;
                AuthorizationResponse request = (AuthorizationResponse) this.request;

                if (!owner.generationHolder.isValid(generation)) {
                    callback.failWith("stale native auth generation");
                    return;
                }
                if (response == null) {
                    String error = ex != null ? ex.toJsonString() : "token exchange failed";
                    callback.failWith(error);
                    return;
                }

                // The ID token is checked before any state is stored. A payload that can't be
                // decoded fails. Otherwise the issuer must equal authBase(), the subject must be
                // non-empty, the nonce must match, and exp, in seconds, must be later than now.
                // With exp 1000, a clock at 999999 ms gives 1000 > 999 and passes, while 1000000
                // ms gives 1000 > 1000 and fails.
                JSONObject payload = AuthManager.decodeJwtPayload(response.idToken);
                boolean valid = false;
                if (payload != null) {
                    String iss = payload.optString("iss", "");
                    String sub = payload.optString("sub", "");
                    String tokenNonce = payload.optString("nonce", "");
                    long exp = payload.optLong("exp", 0L);
                    valid = AuthManager.authBase().equals(iss)
                            && !TextUtils.isEmpty(sub)
                            && nonce.equals(tokenNonce)
                            && exp > System.currentTimeMillis() / 1000L;
                    if (valid) {
                        // aud passes only as a string equal to the client ID or as an array that
                        // contains it. Any other type, or a missing claim, fails.
                        Object aud = payload.opt("aud");
                        if (aud instanceof String) {
                            valid = "YOUR_CLIENT_ID".equals(aud);
                        } else if (aud instanceof JSONArray) {
                            JSONArray arr = (JSONArray) aud;
                            valid = false;
                            for (int i = 0; i < arr.length(); i++) {
                                if ("YOUR_CLIENT_ID".equals(arr.optString(i))) {
                                    valid = true;
                                    break;
                                }
                            }
                        } else {
                            valid = false;
                        }
                    }
                }
                if (!valid) {
                    callback.failWith("native ID token validation failed");
                    return;
                }

                // Unlike the web branch, a new AuthState is built from the authorization and token
                // responses.
                AuthState authState = new AuthState(request, response, ex);
                // Read before setAuthState, so the check after the lock compares the old user with
                // the new one.
                String previousUserId = owner.getUserId();
                long newGeneration;
                synchronized (owner) {
                    if (!owner.generationHolder.isValid(generation)) {
                        callback.failWith("stale native auth generation");
                        return;
                    }
                    newGeneration = owner.setAuthState(authState);
                    if (!owner.notifyStateChanged(authState, newGeneration)) {
                        owner.resetStateIfCurrent(authState, newGeneration);
                        callback.failWith("secure auth storage unavailable");
                        return;
                    }
                }
                if (!TextUtils.equals(previousUserId, owner.getUserId())) {
                    owner.entitlements = null;
                }
                owner.uploadDeviceInfo();
                owner.isLoggedIn();
                owner.fetchUserInfo(null);
                // When the owner has a cache runnable, it is wrapped and posted to the main looper
                // in a DispatchTask tagged with the new generation.
                Runnable cache = owner.cache;
                if (cache != null) {
                    com.unity3d.services.ads.a_2 postAction =
                            new com.unity3d.services.ads.a_2(cache, 17);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new DispatchTask(newGeneration, new TimeSupplier(owner, 1), postAction, 9));
                }
                app.authflow.AuthManager jalsaNoManager = callback.manager;
                AuthTransaction transaction = callback.transaction;
                // The transaction is marked CLAIMED with its subject kept. The manager's storage
                // is then cleared under its lock, and polling stops before the ticket is notified
                // on the manager's handler.
                jalsaNoManager.transaction = transaction.copyWith(
                        JalsaNoStatus.CLAIMED, transaction.subject, false, null);
                synchronized (jalsaNoManager.lock) {
                    jalsaNoManager.clearStorage();
                }
                jalsaNoManager.polling.set(false);
                ViewModelTicket ticket = callback.ticket;
                jalsaNoManager.handler.post(new com.unity3d.services.ads.a_2(ticket, 27));
                break;
            }
        }
    }
}
