/*
 * Single-slot cache of a CachedSubscription keyed by a long token held in a TokenSlot. getCached
 * returns the entry only while TokenSlot.isValid accepts the key, the caller's age limit and a
 * TTL. updateCached replaces the fallback and purchases of an existing entry for the same key and
 * keeps its result.
 */
package app.billing;

import app.auth.SubscriptionInfo2;

import java.util.List;

public final class SubscriptionCache {
    public static final SubscriptionCache instance = new SubscriptionCache();

    public final TokenSlot slot = new TokenSlot();

    public final synchronized CachedSubscription getCached(long appContext, long maxAgeMs) {
        CachedSubscription sub = (CachedSubscription) slot.valueFor(appContext);
        boolean hasSuccessfulResult = sub != null && sub.result != null;
        // The TTL is 300,000 ms (5 minutes) when the cached entry has a result and 60,000 ms (1
        // minute) otherwise.
        long ttl = Math.min(300_000L, hasSuccessfulResult ? 300_000L : 60_000L);
        if (!slot.isValid(appContext, maxAgeMs, ttl)) {
            return null;
        }
        return sub;
    }

    public final synchronized void updateCached(long appContext, SubscriptionInfo2 fallback, List purchases) {
        TokenSlot cache = this.slot;
        synchronized (cache) {
            // An empty slot, a different key or a null value leaves the slot unchanged; this
            // method never creates an entry.
            if (cache.filled && cache.token == appContext) {
                Object value = cache.value;
                if (value != null) {
                    CachedSubscription sub = (CachedSubscription) value;
                    cache.value = new CachedSubscription(sub.result, fallback, purchases);
                }
            }
        }
    }
}
