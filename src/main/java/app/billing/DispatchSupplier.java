/*
 * Logs a purchase analytics event built from a checkout cache entry and reports, as a
 * CheckoutSubmissionOutcome, whether the event's SDK call ran. The three constructor arguments are
 * read as the entry, a source string and a fingerprint string. The entry's product, plan, offer,
 * trial and transaction fields are copied into a PurchaseEventSupplier, whose get() yields the
 * runnable to execute. Failures while obtaining or running that runnable are caught and turned
 * into an outcome, not thrown.
 */
package app.billing;

import android.content.Context;
import android.os.Handler;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.pay.CheckoutSubmissionOutcome;

import java.util.function.Supplier;


import checkout.CacheEntry;
import app.callbacks.AppHandlers;
import app.callbacks.PurchaseEventSupplier;
import app.callbacks.VpnAnalytics;

/**
 * Multi-purpose supplier. Kind 0 runs the analytics purchase event for a cache entry and reports whether the
 * SDK call returned; it is guarded so that analytics failures never reach purchase handling. (Kinds 1
 * and 2, commons-lang3 internals, stand in leftout/app/billing/DispatchSupplier.java.)
 */
public final class DispatchSupplier implements Supplier {
    public final int kind; public final Object arg0; public final Object arg1; public final Object arg2;

    public DispatchSupplier(final Object arg0, final Object arg1, final Object arg2, final int kind) {
        this.kind = kind; this.arg0 = arg0; this.arg1 = arg1; this.arg2 = arg2;
    }

    @Override
    public final Object get() {
        final int kind = this.kind;
        final Object arg2 = this.arg2; final Object arg1 = this.arg1; final Object arg0 = this.arg0;
        final CacheEntry entry = (CacheEntry) arg0;
        final String source = (String) arg1;
        final String fingerprint = (String) arg2;
        // These reads run before any guard, so arg0 must be a non-null CacheEntry and arg1 and
        // arg2 must be strings or null.
        final String productId = (String) entry.targetProductId;
        final String basePlanId = entry.basePlanId;
        final String offerId = entry.offerId;
        final String offerType = entry.offerType;
        final boolean hasFreeTrial = entry.hasFreeTrial;
        final String trialPeriod = entry.trialPeriod;
        final String transactionSource = entry.transactionSource;
        final boolean replacement = entry.acceptsEntitlement;
        final FirebaseAnalytics analytics = VpnAnalytics.analytics;
        final PurchaseEventSupplier event = new PurchaseEventSupplier(productId, basePlanId, offerId, offerType,
                hasFreeTrial, trialPeriod, transactionSource, replacement, source, fingerprint);
        // NOT_CALLED is returned when the run never started: no application context, a null
        // runnable, or an exception while obtaining it.
        CheckoutSubmissionOutcome outcome = CheckoutSubmissionOutcome.NOT_CALLED;
        final Runnable runnable;
        try {
            final Context context = SwanApplication.appContext;
            final Handler handler = AppHandlers.mainHandler;
            // Without an application context the event is skipped before the supplier is asked for
            // a runnable.
            if (context == null) return outcome;
            runnable = (Runnable) event.get();
            if (runnable == null) return outcome;
        } catch (final Throwable ignored) {
            return outcome;
        }
        // The outcome is recorded after the SDK call so it tells whether the call returned.
        try {
            runnable.run();
            outcome = CheckoutSubmissionOutcome.SDK_RETURNED;
        } catch (final Throwable ignored) {
            // UNKNOWN marks a call that started but threw, as distinct from one that never
            // started.
            outcome = CheckoutSubmissionOutcome.UNKNOWN;
        }
        return outcome;
    }
}
