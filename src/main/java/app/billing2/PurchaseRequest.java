/*
 * Carries one purchase request and the Identity that made it, and rebuilds it from a JSONObject.
 * fromJson reads the identity fields first and builds the Identity, then reads every other field
 * through optStringOrNull, so absent, JSON-null and blank strings all become null. putIfPresent is
 * the matching write helper: it leaves null values out, which fromJson reads back as null. Only
 * purchaseToken can change after construction.
 */
package app.billing2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase request, readable from JSON, together with the identity it
 * was made under.
 */
public final class PurchaseRequest {
    public final String requestId;
    public final long startedAtMs;
    public final String targetProductId;
    public final String sourceProductId;
    public final String sourcePurchaseToken;
    /**
     * Not final. ArgumentMatcher mode 0 matches requests whose token equals its value, and
     * PurchaseFilter mode 0 takes only requests whose token is still null.
     */
    public String purchaseToken;
    public final String offerTag;
    public final String googleBasePlanId;
    public final String googleOfferId;
    public final String promotionId;
    public final String episodeId;
    public final String recommendationToken;
    public final String recommendationType;
    public final String userType;
    public final String subscriptionKind;
    // Owner of this request
    public final Identity identity;

    /**
     * Parameter order differs from field order: googleBasePlanId and googleOfferId come after
     * recommendationType, so positional calls must follow this signature, as fromJson does.
     */
    public PurchaseRequest(String requestId, long startedAtMs, String targetProductId, String sourceProductId, String sourcePurchaseToken, String purchaseToken, String offerTag, String promotionId, String episodeId, String recommendationToken, String recommendationType, String googleBasePlanId, String googleOfferId, String userType, String subscriptionKind, Identity identityIsRequiredOrThrow) {
        this.requestId = requestId;
        this.startedAtMs = startedAtMs;
        this.targetProductId = targetProductId;
        this.sourceProductId = sourceProductId;
        this.sourcePurchaseToken = sourcePurchaseToken;
        this.purchaseToken = purchaseToken;
        this.offerTag = offerTag;
        this.googleBasePlanId = googleBasePlanId;
        this.googleOfferId = googleOfferId;
        this.promotionId = promotionId;
        this.episodeId = episodeId;
        this.recommendationToken = recommendationToken;
        this.recommendationType = recommendationType;
        this.userType = userType;
        this.subscriptionKind = subscriptionKind;
        this.identity = identityIsRequiredOrThrow;
    }

    public static PurchaseRequest fromJson(JSONObject json) {
        // Missing flags default to unauthenticated and generation 0; for example an empty object
        // yields a DEVICE identity with no device id.
        boolean authenticated = json.optBoolean("authenticated", false);
        long sessionGeneration = json.optLong("sessionGeneration", 0L);
        String sub = optStringOrNull(json, "sub");
        String deviceId = optStringOrNull(json, "deviceId");
        // Throws IllegalArgumentException when authenticated is true but sub is missing, null or
        // whitespace-only, so such JSON yields no request.
        Identity identity = new Identity(sub, deviceId, sessionGeneration, authenticated);
        String requestId = optStringOrNull(json, "requestId");
        long startedAtMs = json.optLong("startedAtMs", 0L);
        String targetProductId = optStringOrNull(json, "targetProductId");
        String sourceProductId = optStringOrNull(json, "sourceProductId");
        String sourcePurchaseToken = optStringOrNull(json, "sourcePurchaseToken");
        String purchaseToken = optStringOrNull(json, "purchaseToken");
        String offerTag = optStringOrNull(json, "offerTag");
        String promotionId = optStringOrNull(json, "promotionId");
        String episodeId = optStringOrNull(json, "episodeId");
        String recommendationToken = optStringOrNull(json, "recommendationToken");
        String recommendationType = optStringOrNull(json, "recommendationType");
        String googleBasePlanId = optStringOrNull(json, "googleBasePlanId");
        String googleOfferId = optStringOrNull(json, "googleOfferId");
        String userType = optStringOrNull(json, "userType");
        String subscriptionKind = optStringOrNull(json, "subscriptionKind");

        return new PurchaseRequest(requestId, startedAtMs, targetProductId,
                sourceProductId, sourcePurchaseToken, purchaseToken,
                offerTag, promotionId, episodeId, recommendationToken,
                recommendationType, googleBasePlanId, googleOfferId,
                userType, subscriptionKind, identity);
    }

    public static void putIfPresent(JSONObject json, String key, String value) throws JSONException {
        if (value != null) {
            json.put(key, value);
        }
    }

    /**
     * Returns null for a missing key, a JSON null or a value HomeOffer.isNotBlank rejects; for
     * example {"offerTag": null} and {} both give null.
     */
    public static String optStringOrNull(JSONObject json, String key) {
        if (!json.has(key) || json.isNull(key)) {
            return null;
        }
        // optString turns a non-string value such as a number into its text, so 42 comes back as
        // "42".
        String value = json.optString(key, null);
        return HomeOffer.isNotBlank(value) ? value : null;
    }

}
