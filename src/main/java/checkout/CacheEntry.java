package checkout;

import app.billing.CheckoutStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One checkout attempt of the paywall as the checkout analytics store keeps it: its random id, the
 * elapsedRealtime it began at, the product, plan and offer of the purchase analytics event, and the
 * SHA-256 hashes of the account and of the purchase token it may be matched with (null when blank).
 */
public final class CacheEntry {
    public final Object attemptId;
    public final long createdAt;
    public final Object targetProductId;
    public final String basePlanId;
    /** Product id of the subscription a replacement purchase comes under. */
    public final Object entitlementSubscriptionId;
    public final String offerId;
    public final String offerType;
    public final boolean hasFreeTrial;
    public final String trialPeriod;
    public final String transactionSource;
    public final String subscriptionState;
    /** A replacement: the entitlement id may stand for the target product when matching a purchase. */
    public final boolean acceptsEntitlement;
    public final Object uidHash;
    public final Object tokenHash;

    public CacheEntry(String attemptId, long createdAt, String targetProductId, String basePlanId,
            String entitlementSubscriptionId, String offerId, String offerType, boolean hasFreeTrial,
            String trialPeriod, String transactionSource, String subscriptionState, boolean acceptsEntitlement,
            String uidHash, String tokenHash) {
        this.attemptId = attemptId;
        this.createdAt = createdAt;
        this.targetProductId = targetProductId;
        this.basePlanId = basePlanId;
        this.entitlementSubscriptionId = entitlementSubscriptionId;
        this.offerId = offerId;
        this.offerType = offerType;
        this.hasFreeTrial = hasFreeTrial;
        this.trialPeriod = trialPeriod;
        this.transactionSource = transactionSource;
        this.subscriptionState = subscriptionState;
        this.acceptsEntitlement = acceptsEntitlement;
        this.uidHash = uidHash;
        this.tokenHash = tokenHash;
    }

    /** The attempt as the checkout journal records it with each of its states (no hashes). */
    public static JSONObject fingerprint(CacheEntry entry) throws JSONException {
        JSONObject json = toJson(entry);
        json.remove("uidHash");
        json.remove("tokenHash");
        return json;
    }

    public static JSONObject toJson(CacheEntry entry) throws JSONException {
        JSONObject json = new JSONObject();
        CheckoutStore.putIfPresent(json, "attemptId", (String) entry.attemptId);
        json.put("createdAt", entry.createdAt);
        CheckoutStore.putIfPresent(json, "targetProductId", (String) entry.targetProductId);
        CheckoutStore.putIfPresent(json, "basePlanId", entry.basePlanId);
        CheckoutStore.putIfPresent(json, "entitlementSubscriptionId", (String) entry.entitlementSubscriptionId);
        CheckoutStore.putIfPresent(json, "offerId", entry.offerId);
        CheckoutStore.putIfPresent(json, "offerType", entry.offerType);
        json.put("hasFreeTrial", entry.hasFreeTrial);
        CheckoutStore.putIfPresent(json, "trialPeriod", entry.trialPeriod);
        CheckoutStore.putIfPresent(json, "transactionSource", entry.transactionSource);
        CheckoutStore.putIfPresent(json, "subscriptionState", entry.subscriptionState);
        json.put("acceptsEntitlement", entry.acceptsEntitlement);
        CheckoutStore.putIfPresent(json, "uidHash", (String) entry.uidHash);
        CheckoutStore.putIfPresent(json, "tokenHash", (String) entry.tokenHash);
        return json;
    }

    /** Absent or blank strings come back as null. */
    public static CacheEntry fromJson(JSONObject json) {
        return new CacheEntry(CheckoutStore.optStringOrNull(json, "attemptId"), json.optLong("createdAt", 0L),
                CheckoutStore.optStringOrNull(json, "targetProductId"), CheckoutStore.optStringOrNull(json, "basePlanId"),
                CheckoutStore.optStringOrNull(json, "entitlementSubscriptionId"),
                CheckoutStore.optStringOrNull(json, "offerId"), CheckoutStore.optStringOrNull(json, "offerType"),
                json.optBoolean("hasFreeTrial", false), CheckoutStore.optStringOrNull(json, "trialPeriod"),
                CheckoutStore.optStringOrNull(json, "transactionSource"), CheckoutStore.optStringOrNull(json, "subscriptionState"),
                json.optBoolean("acceptsEntitlement", false), CheckoutStore.optStringOrNull(json, "uidHash"),
                CheckoutStore.optStringOrNull(json, "tokenHash"));
    }
}
