/*
 * Reads one server subscription record from JSON. fromJson returns it only if it passes the
 * schema, evidence, id, environment, state, version and position checks, and returns null
 * otherwise.
 */
package subscription;

import java.util.UUID;

import org.json.JSONObject;

public final class SubscriptionRecord {
    public final String chainId;
    public final String environment;
    public final String subscriptionId;
    public final int chainPosition;
    public final String state;
    public final String productId;
    public final String purchaseTokenHash;
    public final long providerVersion;
    public final long recordVersion;
    public final String autoRenewStatus;
    public final String terminationReason;
    public final boolean isFirstKnownChain;
    /**
     * Missing fields fall back to defaults, such as -1 for chainPosition and 0 for both versions,
     * which fromJson then rejects.
     */
    public SubscriptionRecord(JSONObject j) {
        chainId = j.optString("chainId");
        environment = j.optString("environment");
        subscriptionId = j.optString("subscriptionId");
        chainPosition = j.optInt("chainPosition", -1);
        state = j.optString("state");
        productId = j.optString("productId", "");
        purchaseTokenHash = j.optString("purchaseTokenHash", "");
        // A missing or JSON-null autoRenewStatus becomes unknown. Any other value is read as a
        // boolean and stored as the text true or false.
        autoRenewStatus = j.isNull("autoRenewStatus")
                ? "unknown"
                : (j.optBoolean("autoRenewStatus") ? "true" : "false");
        terminationReason = j.isNull("terminationReason")
                ? ""
                : j.optString("terminationReason");
        providerVersion = j.optLong("providerVersion");
        recordVersion = j.optLong("recordVersion");
        isFirstKnownChain = j.optBoolean("isFirstKnownChain", false);
    }
    public static SubscriptionRecord fromJson(JSONObject j) {
        if (j == null || j.optInt("schemaVersion") != 1 || !"GOOGLE_PLAY_VERIFIED".equals(j.optString("evidence"))) {
            return null;
        }
        SubscriptionRecord r = new SubscriptionRecord(j);
        try {
            // Both ids must parse as UUIDs. A missing or malformed id makes fromString throw, and
            // the record is dropped.
            UUID.fromString(r.chainId);
            UUID.fromString(r.subscriptionId);
        } catch (Exception e) {
            return null;
        }
        // chainPosition must lie between 0 and 63, and a revoked record must give REFUNDED or
        // REVOKED as its termination reason.
        if (!("PRODUCTION".equals(r.environment) || "SANDBOX".equals(r.environment))
                || !LifecycleStore.KNOWN_STATES.contains(r.state) || r.providerVersion <= 0 || r.recordVersion <= 0
                || r.chainPosition < 0 || r.chainPosition >= 64
                || ("revoked".equals(r.state) && !"REFUNDED".equals(r.terminationReason)
                && !"REVOKED".equals(r.terminationReason))) {
            return null;
        }
        return r;
    }
}
