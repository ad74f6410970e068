package app.billing;

import android.os.SystemClock;

import checkout.CacheEntry;

/**
 * Clears the stored checkout attempt taken from the store; a null entry leaves the store as it is.
 */
public final class ClearAnalyticsTask implements Runnable {
    public final CheckoutStore store;
    public final CacheEntry entry;
    public final int kind;

    public ClearAnalyticsTask(CheckoutStore store, CacheEntry entry, int kind) {
        this.store = store;
        this.entry = entry;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (entry == null) {
            return;
        }
        // Storage failures are dropped: clearing is best-effort.
        try {
            store.clearPending(SystemClock.elapsedRealtime(), (String) entry.attemptId);
        } catch (RuntimeException ignored) {
        }
    }
}
