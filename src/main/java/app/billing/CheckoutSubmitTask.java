/*
 * Runs one checkout submission for a product. It first checks that the request is still current,
 * using an ExpiryCheck, and that the product is the store's current subscription. It then records
 * the submission key at most once, under a lock on the shared CheckoutStore. For new-user products
 * without an active group, it also writes the click into the lifecycle journal for the session's
 * account. Finally it drives a CheckoutSupplier, calls it a second time after a NOT_CALLED outcome
 * or an unsatisfied SDK_RETURNED outcome, and clears the pending state for the product's angle
 * once an SDK_RETURNED outcome passes the final check.
 */
package app.billing;

import android.content.Context;
import android.os.Handler;

import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.pay.CheckoutSubmissionOutcome;
import com.fenrivel.haloswan.pay.PayManager;

import java.util.HashSet;
import java.util.concurrent.ThreadPoolExecutor;

import androidx.appcompat.app.k0_2;
import app.billing2.Identity;
import app.callbacks.AppHandlers;
import app.catalog.CacheEntry;
import org.json.JSONObject;
import subscription.LifecycleStore;
import subscription.SubscriptionSync;

public final class CheckoutSubmitTask implements Runnable {
    public final PayManager billing;
    public final int requestId;

    public final long startTime;

    public final CheckoutStore state;

    public final CacheEntry product;
    /**
     * May be null. A null key skips the once-only recording and the journaling, but the checkout
     * below still runs.
     */
    public final String submissionKey;
    public final String source;

    public CheckoutSubmitTask(
            PayManager billing,
            int requestId,
            long startTime,
            CheckoutStore state,
            CacheEntry product,
            String submissionKey,
            String source) {
        this.billing = billing;
        this.requestId = requestId;
        this.startTime = startTime;
        this.state = state;
        this.product = product;
        this.submissionKey = submissionKey;
        this.source = source;
    }

    @Override
    public void run() {
        final int requestId = this.requestId;
        final long startTime = this.startTime;
        final CheckoutStore state = this.state;
        final CacheEntry product = this.product;
        final String submissionKey = this.submissionKey;
        final String source = this.source;
        // Built once and reused: the same check gates the start here and is handed to the supplier
        // for both attempts.
        final ExpiryCheck expiryCheck = new ExpiryCheck(billing, requestId, startTime);

        // Cheap early exit taken outside the lock; the subscription test is repeated inside the
        // lock because the store can change between the two reads.
        if (!expiryCheck.getAsBoolean() || !state.isCurrentSubscription(product)) {
            return;
        }
        boolean clickAllowed = false;
        // Locking on the store makes the check-then-add on completedKeys atomic across tasks, so
        // two tasks with the same key cannot both set clickAllowed.
        synchronized (state) {
            boolean activeClick = state.isCurrentSubscription(product);
            // The set is capped at 4096 entries. Once it is full no new key is recorded and
            // clickAllowed stays false, but checkout still proceeds below.
            if (activeClick && submissionKey != null
                    && state.completedKeys.size() < 4096
                    && !state.completedKeys.contains(submissionKey)) {
                // Failures while loading state or parsing the journal JSON are swallowed here,
                // leaving clickAllowed false without aborting the checkout.
                try {
                    // A key is only counted once: neither in the loaded state nor in the persisted guards.
                    if (!state.loadState(System.currentTimeMillis()).keys.contains(submissionKey)) {
                        // A missing preference counts as no guard. A stored journal without a
                        // guards object makes getJSONObject throw, so the catch treats that key as
                        // blocked.
                        String journal = state.storage.context
                                .getSharedPreferences("subscription_checkout_analytics", Context.MODE_PRIVATE)
                                .getString("submission_v2", null);
                        if (journal == null || !new JSONObject(journal).getJSONObject("guards")
                                .has(CheckoutJournal.guardKey(submissionKey, "checkout"))) {
                            // add returns true here because the contains test above already
                            // excluded the key.
                            clickAllowed = state.completedKeys.add(submissionKey);
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        // Only products that have no active group and whose tier is "new_user" take the journaling
        // branch.
        final boolean effectiveAuthenticatedNoActiveGroup = !product.hasActiveGroup
                && "new_user".equals(product.tier);

        if (clickAllowed) {
            if (effectiveAuthenticatedNoActiveGroup) {
                LifecycleStore store = SubscriptionSync.store;
                Context context = SwanApplication.appContext;
                Handler mainHandler = AppHandlers.mainHandler;
                // Journaling needs an application context and a session identity; without either,
                // the click is kept only in completedKeys.
                if (context != null) {
                    Identity identity = Identity.fromSession();
                    if (identity != null) {
                        LifecycleStore journalStore = SubscriptionSync.getStore();
                        String account = CheckoutStore.accountKey(identity.accountId());
                        long now = System.currentTimeMillis();
                        // Locking the store instance makes the journal's read-modify-write atomic
                        // against any other writer that locks the same instance.
                        synchronized (journalStore) {
                            HashSet recorded = LifecycleStore.recordedKeys;
                            // Journals the click per account and submission key.
                            if (account != null && !account.trim().isEmpty() && submissionKey != null
                                    && submissionKey.matches("[0-9a-f]{64}")) {
                                // Reached only when the account is non-blank and the key is
                                // exactly 64 lowercase hex characters; any other key skips the
                                // write.
                                try {
                                    JSONObject entries = journalStore.readJournal();
                                    // The entry is named from the account and the key, as
                                    // checkout:<account>:<key>, and stores the current wall-clock
                                    // time; read and write errors are ignored.
                                    entries.put("checkout:" + account + ":" + submissionKey, now);
                                    journalStore.writeJournal(entries, "checkout:" + account + ":" + submissionKey);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                }
            } else {
                LifecycleStore store = SubscriptionSync.store;
            }
        }

        // The supplier gets the same store, product, key, expiry check and source, so both
        // attempts below use identical inputs.
        final CheckoutSupplier checkoutSupplier = new CheckoutSupplier(
                state,
                product,
                submissionKey,
                expiryCheck,
                source);
        ThreadPoolExecutor executor = BackgroundExecutor.EXECUTOR;
        k0_2 result = (k0_2) checkoutSupplier.get();

        // Retries once when the SDK was not reached or returned without success.
        if (result.d == CheckoutSubmissionOutcome.NOT_CALLED || (result.d == CheckoutSubmissionOutcome.SDK_RETURNED && !result.c)) {
            // At most two attempts are made, and the second result replaces the first whatever its
            // outcome.
            result = (k0_2) checkoutSupplier.get();
        }

        // Pending state is cleared only after an SDK_RETURNED outcome, using the current time and
        // the product's angle.
        if (result.c && result.d == CheckoutSubmissionOutcome.SDK_RETURNED) {
            String angle = product.angle;
            state.clearPending(System.currentTimeMillis(), angle);
        }
    }
}
