/*
 * Reads comma-separated tag lists from a preferences store chosen by index and returns them as
 * sets. Both loaders read their key through the inherited host, cast to SharedPreferences, and
 * parse it the same way.
 */
package app.prefs;

import app.base.ComponentBase;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;

public final class AppPrefs extends ComponentBase {

    // 1 selects the rating prefs, 2 the subscription prefs, anything else the device prefs
    public AppPrefs(Context context, int index) {
        super(context, index == 1 ? "ratePrefs" : index == 2 ? "subscriptionPrefs" : "devicePrefs");
    }

    public HashSet loadRetentionTags() {
        String raw = ((SharedPreferences) this.host).getString("retention_tags_used", "");
        // An absent key yields the empty default, so both missing and empty values return a new
        // empty set.
        if (raw == null || raw.isEmpty()) {
            return new HashSet();
        }
        HashSet set = new HashSet();
        // Entries are trimmed and blanks dropped, so " a, ,b,a" gives {a, b}, with the duplicate
        // collapsed by the set.
        for (String part : raw.split(",")) {
            if (part != null) {
                String t = part.trim();
                if (!t.isEmpty()) {
                    set.add(t);
                }
            }
        }
        return set;
    }

    public HashSet loadWinbackTags() {
        String raw = ((SharedPreferences) this.host).getString("winback_tags_used", "");
        if (raw == null || raw.isEmpty()) {
            return new HashSet();
        }
        HashSet set = new HashSet();
        for (String part : raw.split(",")) {
            if (part != null) {
                String t = part.trim();
                if (!t.isEmpty()) {
                    set.add(t);
                }
            }
        }
        return set;
    }
}
