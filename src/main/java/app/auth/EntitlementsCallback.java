/*
 * Reads the entitlement from a user info reply and either delivers it or schedules another fetch.
 * A reply for an invalid session is dropped. An entitlement that AuthManager.isEntitled rejects
 * calls scheduleRetry with the count raised by one, and an accepted one reaches the listener as
 * found.
 */
package app.auth;

import org.json.JSONObject;

public final class EntitlementsCallback implements JsonCallback {

    public final AuthManager owner;
    public final long generation;
    public final String key;
    public final int retryCount;
    public final EntitlementListener callback;
    public final long[] retryDelays;

    public EntitlementsCallback(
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
    public void onResponse(JSONObject response) {
        if (!owner.isSessionValid(generation, key)) {
            return;
        }

        JSONObject entitlements = response == null ? null : response.optJSONObject("entitlements");
        // A null response, a missing entitlements object or a missing halo key all fall back to
        // FREE, which then goes through the same isEntitled check.
        String entitlement = entitlements != null ? entitlements.optString("halo", "FREE") : "FREE";
        boolean eligible = AuthManager.isEntitled(entitlement);

        if (!eligible) {
            owner.scheduleRetry(retryDelays, retryCount + 1, generation, key, callback);
            return;
        }

        if (callback != null && owner.isSessionValid(generation, key)) {
            callback.onResult(entitlement, true);
        }
    }
}
