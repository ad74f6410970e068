package app.reporting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import acquisition.InstallKeys;

import org.json.JSONObject;

/**
 * The resolved install context (acquisition_resolved_v1) and its analytics report
 * (AcquisitionHelper.reportAttribution, event install_attribution_resolved).
 */
public final class AttributionReporter {

    /**
     * Copies a non-empty string field of the context into the event parameters under the same
     * name; absent and empty values are left out.
     */
    public static void putString(Bundle params, JSONObject context, String key) {
        String value = context.optString(key, "");
        if (!value.isEmpty()) {
            params.putString(key, value);
        }
    }

    /**
     * The key a reported context is remembered by (reported_key): its context id and revision, so
     * a new revision of the same context is reported again.
     */
    public static String reportedKey(JSONObject context) {
        return context.optString("context_id", "") + ":" + context.optLong("context_revision", 0L);
    }

    /**
     * The saved context, or null when none is saved, when it was saved under another install key
     * (a copy restored from another install) or when it cannot be read.
     */
    public static JSONObject getResolvedAcquisition(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("acquisition_resolved_v1", Context.MODE_PRIVATE);
        String stored = prefs.getString("context", null);
        if (stored == null) {
            return null;
        }
        String installKey = InstallKeys.loadInstallKey(context);
        if (installKey == null || !installKey.equals(prefs.getString("local_install_key", null))) {
            return null;
        }
        try {
            return new JSONObject(stored);
        } catch (Exception e) {
            return null;
        }
    }
}
