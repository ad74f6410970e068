/*
 * Builds the Firebase parameter bundle for a completed purchase each time get() is called. It
 * returns a SwitchRunnable carrying the analytics instance and that bundle, or null when
 * VpnAnalytics.getAnalytics() yields null. Optional identifiers are added only when non-empty.
 * Offer type and transaction source fall back to defaults, while purchase state, reason and
 * environment are fixed values.
 */
package app.callbacks;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.os.BundleKt;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.function.Supplier;

import app.dispatch4.SwitchRunnable;
import app.teltetor.VpnManager;

/**
 * Implementing Supplier lets the caller decide when the bundle is built. Each get() creates a
 * fresh Bundle from the values captured here.
 */
public final class PurchaseEventSupplier implements Supplier {
    public final String productId;
    public final String basePlanId;
    public final String offerId;
    public final String offerType;
    public final boolean hasFreeTrial;
    public final String trialPeriod;
    public final String transactionSource;
    public final boolean isReplacement;
    public final String purchaseTokenHash;
    public final String orderIdHash;

    public PurchaseEventSupplier(String productId, String basePlanId, String offerId, String offerType, boolean hasFreeTrial, String trialPeriod, String transactionSource, boolean isReplacement, String purchaseTokenHash, String orderIdHash) {
        this.productId = productId;
        this.basePlanId = basePlanId;
        this.offerId = offerId;
        this.offerType = offerType;
        this.hasFreeTrial = hasFreeTrial;
        this.trialPeriod = trialPeriod;
        this.transactionSource = transactionSource;
        this.isReplacement = isReplacement;
        this.purchaseTokenHash = purchaseTokenHash;
        this.orderIdHash = orderIdHash;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        String productId = this.productId;
        // product_id is always put, even when null or empty, unlike the optional identifiers
        // below.
        Bundle bundle = BundleKt.bundleOf(new kotlin.Pair("product_id", productId));
        String basePlanId = this.basePlanId;
        if (!TextUtils.isEmpty(basePlanId)) {
            bundle.putString("base_plan_id", basePlanId);
        }
        String offerId = this.offerId;
        if (!TextUtils.isEmpty(offerId)) {
            bundle.putString("offer_id", offerId);
        }
        String offerType = this.offerType;
        // A missing offer type is reported as "unknown" instead of being omitted, so offer_type is
        // always present; transaction_source gets "paywall" the same way.
        if (TextUtils.isEmpty(offerType)) {
            offerType = "unknown";
        }
        bundle.putString("offer_type", offerType);
        // Booleans are sent as longs 1 or 0; for example hasFreeTrial=true gives has_free_trial=1.
        bundle.putLong("has_free_trial", this.hasFreeTrial ? 1L : 0L);
        String trialPeriod = this.trialPeriod;
        if (!TextUtils.isEmpty(trialPeriod)) {
            bundle.putString("trial_period", trialPeriod);
        }
        String transactionSource = this.transactionSource;
        if (TextUtils.isEmpty(transactionSource)) {
            transactionSource = "paywall";
        }
        bundle.putString("transaction_source", transactionSource);
        bundle.putLong("is_replacement", this.isReplacement ? 1L : 0L);
        bundle.putString("transaction_reason", "purchase");
        // is_chain_first is the inverse of is_replacement: isReplacement=true gives
        // is_replacement=1 and is_chain_first=0.
        bundle.putLong("is_chain_first", !this.isReplacement ? 1L : 0L);
        bundle.putString("purchase_state", "purchased");
        bundle.putString("environment", "production");
        String purchaseTokenHash = this.purchaseTokenHash;
        if (!TextUtils.isEmpty(purchaseTokenHash)) {
            bundle.putString("purchase_token_hash", purchaseTokenHash);
        }
        String orderIdHash = this.orderIdHash;
        if (!TextUtils.isEmpty(orderIdHash)) {
            bundle.putString("order_id_hash", orderIdHash);
        }
        // Device id and SIM country come from VpnManager settings at get() time, not at
        // construction. The timestamp below is a decimal string of epoch milliseconds rather than
        // a long.
        bundle.putString("device_id", VpnManager.getInstance().settings.deviceId);
        bundle.putString("user_country", (String) VpnManager.getInstance().settings.simCountry);
        bundle.putString("event_timestamp", "" + System.currentTimeMillis());
        FirebaseAnalytics analytics = VpnAnalytics.getAnalytics();
        if (analytics != null) {
            return new SwitchRunnable(12, analytics, bundle);
        }
        return null;
    }
}
