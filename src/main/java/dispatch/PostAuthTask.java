package dispatch;

import app.auth.AuthManager;
import app.core.BitSetDelegate;

import net.openid.appauth.AuthState;

/**
 * Kind 3 completes a Google web sign-in on the main thread: the callback succeeds only while the
 * installed state is still the manager's current one for that generation.
 */
public final class PostAuthTask implements Runnable {
    public final AuthManager owner;
    public final AuthState authState;
    public final long generation;
    public final BitSetDelegate callback;
    public final int kind;

    public PostAuthTask(AuthManager owner, AuthState authState, long generation, BitSetDelegate callback, int kind) {
        this.owner = owner;
        this.authState = authState;
        this.generation = generation;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (this.owner.isCurrent(this.authState, this.generation)) {
            this.callback.onAuthSucceeded();
        } else {
            this.callback.onAuthFailed("stale google web auth response");
        }
    }
}
