/*
 * Runs one step of entitlement polling. It does nothing if the session for its generation and key
 * is no longer valid. Otherwise it fetches user info and hands the reply to an
 * EntitlementsCallback that carries the same retry state.
 */
package app.auth;

public final class EntitlementFetchTask implements Runnable {
    public final AuthManager owner;
    public final long generation;
    public final String key;
    public final int retryCount;
    public final EntitlementListener callback;
    public final long[] retryDelays;

    public EntitlementFetchTask(
            AuthManager owner,
            long generation,
            String key,
            int retryCount,
            EntitlementListener callback,
            long[] retryDelays) {
        this.owner = owner;
        this.generation = generation;
        this.key = key;
        this.retryCount = retryCount;
        this.callback = callback;
        this.retryDelays = retryDelays;
    }

    @Override
    public final void run() {
        if (!owner.isSessionValid(generation, key)) {
            return;
        }

        owner.fetchUserInfo(
                new EntitlementsCallback(owner, generation, key, retryCount, callback, retryDelays));
    }
}
