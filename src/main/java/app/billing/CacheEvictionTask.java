/*
 * Drops a pending checkout entry from a CheckoutStore. With an entry it clears by the entry's
 * attempt id. With no entry and no current subscription it clears the pending slot of the saved
 * state.
 */
package app.billing;

import checkout.CacheEntry;
import installation.CheckoutStateHolder;

/** Clears a pending cache entry, or the stored pending entry when no subscription is current. */
public final class CacheEvictionTask implements Runnable {
    public final int kind; public final CheckoutStore cache; public final CacheEntry entry;

    public CacheEvictionTask(final CheckoutStore cache, final CacheEntry entry, final int kind) {
        this.kind = kind; this.cache = cache; this.entry = entry;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            final CheckoutStore cache = this.cache; final CacheEntry entry = this.entry;
            // With an entry, clearing goes by its attemptId token and the current time.
            if (entry != null) {
                final String token = (String) entry.attemptId;
                cache.clearPending(System.currentTimeMillis(), token);
            } else synchronized (cache) {
                // Holding the store's lock keeps currentSubscription from changing between this
                // check and the state rewrite.
                if (cache.currentSubscription == null) {
                    final long now = System.currentTimeMillis();
                    synchronized (cache) {
                        final CheckoutStateHolder state = cache.loadState(now);
                        // The state is saved only when something was pending, so an empty slot
                        // causes no write.
                        if (((CacheEntry) state.pending) != null) { state.pending = null; cache.saveState(state); }
                    }
                }
            }
        } else {
            // A nonzero kind requires a non-null entry, because its attemptId is read directly.
            final String token = (String) entry.attemptId;
            cache.clearPending(System.currentTimeMillis(), token);
        }
    }
}
