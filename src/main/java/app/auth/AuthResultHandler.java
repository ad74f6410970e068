/*
 * Turns a fresh-token outcome into an AuthResult for the waiting callback and decides whether to
 * retry. A reply for an AuthState that is no longer current reports STALE_GENERATION, and a
 * non-empty token reports SUCCESS. An error that AuthManager.isInvalidGrant accepts replaces the
 * owner's state with an empty one under its lock. Other errors are retried later on the main
 * looper while retries and deadline time remain. Otherwise the state is restored and TRANSIENT is
 * reported.
 */
package app.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.core.DispatchTask;

import app.util.Deadline;

import com.ironsource.jj_2;
import com.fenrivel.haloswan.auth.AuthTokenResult;

import java.util.concurrent.atomic.AtomicLong;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

/**
 * Receives the outcome of one AuthState.performActionWithFreshTokens call for AuthManager.
 */
public final class AuthResultHandler implements AuthState.AuthStateAction {
    public final AuthManager owner;
    public final AuthState attempt;
    public final long generation;
    public final AuthResultCallback callback;
    public final int attemptIndex;
    public final int maxRetries;
    public final Deadline client;
    public final Context context;
    public final String sessionId;

    public AuthResultHandler(int attemptIndex, int maxRetries, long generation, Context context, AuthState attempt, Deadline client, String sessionId, AuthResultCallback callback, AuthManager owner) {
        this.owner = owner;
        this.attempt = attempt;
        this.generation = generation;
        this.callback = callback;
        this.attemptIndex = attemptIndex;
        this.maxRetries = maxRetries;
        this.client = client;
        this.context = context;
        this.sessionId = sessionId;
    }

    @Override
    public void execute(String token, String idToken, AuthorizationException ex) {
        AuthManager owner = this.owner;
        AuthState attempt = this.attempt;
        long generation = this.generation;
        AuthResultCallback callback = this.callback;
        int attemptIndex = this.attemptIndex;
        int maxRetries = this.maxRetries;
        Deadline client = this.client;
        Context context = this.context;
        String sessionId = this.sessionId;

        if (!owner.isCurrent(attempt, generation)) {
            callback.onAuthResult(new AuthResult(
                    AuthTokenResult.Status.STALE_GENERATION, null, generation));
            return;
        }

        if (!TextUtils.isEmpty(token)) {
            // The return value of notifyStateChanged is ignored; SUCCESS is reported either way.
            owner.notifyStateChanged(attempt, generation);
            callback.onAuthResult(new AuthResult(
                    AuthTokenResult.Status.SUCCESS, token, generation));
            return;
        }

        if (AuthManager.isInvalidGrant(ex)) {
            // A stale generation skips the reset but still reports AUTH_INVALID.
            invalidate:
            if (AuthManager.isInvalidGrant(ex)) {
                AuthState newState = new AuthState();
                owner.getUserId();
                long newGen;
                synchronized (owner) {
                    if (!owner.isCurrent(attempt, generation)) {
                        break invalidate;
                    }
                    // The counter is bumped inside the same lock as the state swap, the clearing
                    // of persisted data and the clearing of entitlements, so the new generation
                    // and the empty state are set together.
                    newGen = ((AtomicLong)
                            owner.generationHolder.counter).incrementAndGet();
                    owner.authState = newState;
                    owner.clearPersistedState();
                    owner.entitlements = null;
                }
                // Posted to the main looper only after the lock is released.
                new Handler(Looper.getMainLooper()).post(
                        new DispatchTask(owner, newState, newGen, 8));
            }
            callback.onAuthResult(new AuthResult(
                    AuthTokenResult.Status.AUTH_INVALID, null, generation));
            return;
        }

        // The delay index is capped at 1, so attemptIndex 0 uses retryDelaysMs[0] and any larger
        // index uses retryDelaysMs[1]; for example, attemptIndex 3 gives min(3, 1) = 1.
        long delay = AuthManager.retryDelaysMs[Math.min(attemptIndex, 1)];
        // A retry is scheduled only if retries remain and the deadline leaves more time than the
        // delay. For example, 500 ms left against a 1000 ms delay falls through to TRANSIENT.
        if (maxRetries > 0 && client.remainingMillis() > delay) {
            if (ex != null) ex.toJsonString();
            new Handler(Looper.getMainLooper()).postDelayed(
                    new jj_2(
                            maxRetries, attemptIndex, generation, context, attempt, client, sessionId, callback, owner),
                    delay);
            return;
        }

        // With no retry possible, the owner restores its auth state for this attempt, generation
        // and session before TRANSIENT is reported.
        owner.restoreAuthState(attempt, generation, sessionId);
        callback.onAuthResult(new AuthResult(
                AuthTokenResult.Status.TRANSIENT, null, generation));
    }
}
