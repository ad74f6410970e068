package app.factory;

import app.acquisition2.AcquisitionPayload;
import app.core.BitSetDelegate;

import org.json.JSONObject;

/**
 * Whether an install context from the server belongs to an acquisition record.
 */
public final class AttributionMatcher {
    private AttributionMatcher() {
    }

    /**
     * The context names the record by its payload hash (payload_hash).
     */
    public static boolean isAttributed(JSONObject context, BitSetDelegate record) {
        if (context == null || record == null) {
            return false;
        }
        String hash = ((AcquisitionPayload) record.getTarget()).payloadHash();
        return hash != null && hash.equals(context.optString("payload_hash", null));
    }

    /**
     * A usable context has an attribution status and names the app instance it was resolved for.
     */
    public static boolean isValidAttribution(JSONObject context, String appInstanceId) {
        return !context.optString("attribution_status", "").isEmpty()
                && appInstanceId != null && !appInstanceId.isEmpty();
    }
}
