/*
 * Produces the outcome of one checkout submission on demand. get() first requires the store's
 * current subscription to carry the same attempt id as the request, and otherwise returns a
 * SUPPRESSED outcome. When the ids match, it copies the store's completed-key history while
 * holding the store's monitor. It then passes that copy, the subscription snapshot, its
 * fingerprint, the tag, a CacheEntryCondition built from the store, request and staleCheck, and a
 * DispatchSupplier gate to the store's cache for submission. Any throwable from that work becomes
 * an UNKNOWN outcome instead of propagating.
 */
package app.billing;

import com.fenrivel.haloswan.pay.CheckoutSubmissionOutcome;

import checkout.CacheEntry;

import java.util.LinkedHashSet;
import java.util.function.Supplier;

public final class CheckoutSupplier implements Supplier {

    public final CheckoutStore owner;
    public final CacheEntry request;
    public final String tag;
    public final StaleCheck staleCheck;

    public final String flow;

    public CheckoutSupplier(CheckoutStore store,
                            CacheEntry request,
                            String tag,
                            StaleCheck staleCheck,
                            String flow) {
        this.owner = store;
        this.request = request;
        this.tag = tag;
        this.staleCheck = staleCheck;
        this.flow = flow;
    }

    @Override
    public final Object get() {
        CheckoutStore store = this.owner;
        CacheEntry request = this.request;
        String tag = this.tag;
        StaleCheck staleCheck = this.staleCheck;

        String flow = this.flow;
        // Build the gate tied to this specific request.
        DispatchSupplier gate = new DispatchSupplier(request, tag, flow, 0);

        // Snapshot the current subscription fingerprint.
        CacheEntry snapshot = store.currentSubscription;
        // A missing current subscription is handled the same way as a mismatched attempt id.
        if (snapshot == null || !((String) snapshot.attemptId).equals((String) request.attemptId)) {
            // The current subscription no longer matches this request: suppress.
            return new androidx.appcompat.app.k0_2(CheckoutSubmissionOutcome.SUPPRESSED, true, 6);
        }

        try {
            // Snapshot the history set under lock.
            LinkedHashSet<String> history;
            synchronized (store) {
                // The copy gives the cache a fixed history even if the store's set changes after
                // the lock is released; loadState receives the current wall-clock time.
                history = new LinkedHashSet<>((LinkedHashSet) store.loadState(System.currentTimeMillis()).completedKeys);
            }

            return store.cache.submit(
                    snapshot,
                    (String) snapshot.attemptId,
                    CacheEntry.fingerprint(snapshot),
                    tag,
                    history,
                    new CacheEntryCondition(store, request, staleCheck),
                    gate);
        } catch (Throwable e) {
            // Any failure while submitting is reported as an UNKNOWN outcome.
            return new androidx.appcompat.app.k0_2(CheckoutSubmissionOutcome.UNKNOWN, false, 6);
        }
    }
}
