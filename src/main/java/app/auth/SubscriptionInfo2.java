package app.auth;

import org.json.JSONObject;

/**
 * Subscription/billing info.
 */
public final class SubscriptionInfo2 {
    public String id;
    public String status;
    public String source;
    /** {@code productKey} of the subscribed product. */
    public String productKey;
    public String planName;
    public String planInterval;
    public String providerProductId;
    public String providerPackageName;
    public boolean orphan;
    public String endingAt;
    public String canceledAt;       // may be null
    public Boolean autoRenewStatus;
    /**
     * Mapped from the flat JSON field <code>inGracePeriod</code>; null when absent.
     */
    public Boolean inGracePeriod;
    /** Grace window end; may be null. */
    public String graceExpiresAt;
    public String ownerEmail;
    public boolean owner;
    /** Held by a customer account (ownerCustomerId is set). */
    public boolean accountScoped;
    /** Bought without an account, for this device (isAnonymous). */
    public boolean deviceScoped;

    /**
     * Missing key, JSON null and empty string all map to null, so callers test only for null.
     * isNull is checked first because Android's optString turns JSON null into the text "null".
     */
    public static String readNonEmpty(JSONObject payload, String key) {
        if (payload.isNull(key)) {
            return null;
        }
        String value = payload.optString(key, null);
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * Parse subscription info from a subscription JSON object with flat fields.
     */
    public static SubscriptionInfo2 fromJson(JSONObject src) {
        SubscriptionInfo2 info = new SubscriptionInfo2();

        info.id = readNonEmpty(src, "id");
        info.status = readNonEmpty(src, "status");
        info.source = readNonEmpty(src, "source");
        // Some keys are read and discarded; they have no field in this class.
        readNonEmpty(src, "platform");
        info.productKey = readNonEmpty(src, "productKey");
        readNonEmpty(src, "planCode");
        info.planName = readNonEmpty(src, "planName");
        info.planInterval = readNonEmpty(src, "planInterval");
        info.providerProductId = readNonEmpty(src, "providerProductId");
        info.providerPackageName = readNonEmpty(src, "providerPackageName");
        readNonEmpty(src, "startedAt");
        info.endingAt = readNonEmpty(src, "endingAt");
        info.canceledAt = readNonEmpty(src, "canceledAt");
        // Boolean wrappers keep absent or null apart from false. optBoolean still yields false for
        // a non-boolean value.
        info.autoRenewStatus = src.isNull("autoRenewStatus") ? null : src.optBoolean("autoRenewStatus");
        info.inGracePeriod = src.isNull("inGracePeriod") ? null : src.optBoolean("inGracePeriod");
        info.graceExpiresAt = readNonEmpty(src, "graceExpiresAt");
        info.accountScoped = readNonEmpty(src, "ownerCustomerId") != null;
        info.ownerEmail = readNonEmpty(src, "ownerEmail");
        // Missing flags default to false.
        info.owner = src.optBoolean("isOwner", false);
        info.deviceScoped = src.optBoolean("isAnonymous", false);
        info.orphan = src.optBoolean("isOrphan", false);
        readNonEmpty(src, "billingPlatform");

        return info;
    }

    /** Build Google Play deep link to manage subscription (GOOGLE_PLAY only). */
    public String buildManageUrl() {
        // Returns null unless source is GOOGLE_PLAY, ignoring case, and both provider fields are
        // set.
        if ("GOOGLE_PLAY".equalsIgnoreCase(source) && providerProductId != null && providerPackageName != null) {
            return "https://play.google.com/store/account/subscriptions?sku=" + providerProductId + "&package=" + providerPackageName;
        }
        return null;
    }

    /** Check if subscription is currently active. */
    public boolean isActive() {
        // A null status counts as inactive, since equalsIgnoreCase(null) is false.
        return "ACTIVE".equalsIgnoreCase(status) || "ON_TRIAL".equalsIgnoreCase(status);
    }
}
