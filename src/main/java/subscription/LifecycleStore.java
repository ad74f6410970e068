/*
 * Keeps, per owner, environment and chain id, the last accepted subscription state inside one JSON
 * object saved as a string under the preference key state. record reads that object, drops records
 * that are not newer than the stored entry, writes the new entry, trims the object to 128 keys and
 * commits. Only after the commit does it map a state change to an event name and pass it to
 * x0_2.e. KNOWN_STATES is also what SubscriptionRecord validates states against.
 */
package subscription;

import mp4.PreferenceHolder;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.lang3.function.x0_2;
import org.json.JSONObject;

import app.teltetor.AppRuntimeHelper;

public final class LifecycleStore {
    public static final HashSet<String> KNOWN_STATES = new HashSet<>(Arrays.asList(
            "newUser", "trialing", "trialCancelled", "active", "inOfferPeriod",
            "cancelledButActive", "inGracePeriod", "inBillingRetry", "expired", "revoked"));
    public final PreferenceHolder preferences;
    public LifecycleStore(PreferenceHolder preferences, x0_2 scheduler) {
        this.preferences = preferences;
    }
    public static boolean isActiveState(String state) {
        return "active".equals(state) || "inOfferPeriod".equals(state);
    }
    public static String transitionEvent(String from, String to) {
        // Rules are tried top to bottom and the first match wins. Unknown, null or equal states
        // give no event. Active to inOfferPeriod returns null at the both-active rule, and
        // trialing to inGracePeriod gives vpn_grace_entered. InOfferPeriod to inGracePeriod
        // matches nothing before the end and gives vpn_lifecycle_anomaly.
        if (!KNOWN_STATES.contains(from) || !KNOWN_STATES.contains(to) || from.equals(to)) {
            return null;
        }
        if ("newUser".equals(from) && "trialing".equals(to)) return "vpn_trial_started";
        if ("newUser".equals(from) && isActiveState(to)) return "vpn_paid_started";
        if ("trialing".equals(from) && "trialCancelled".equals(to)) return "vpn_trial_cancelled";
        if ("trialCancelled".equals(from) && "trialing".equals(to)) return "vpn_trial_resumed";
        if (("trialing".equals(from) || "trialCancelled".equals(from)) && isActiveState(to)) return "vpn_trial_converted";
        if (("trialing".equals(from) || "trialCancelled".equals(from)) && "expired".equals(to)) return "vpn_trial_not_converted";
        if (isActiveState(from) && "cancelledButActive".equals(to)) return "vpn_paid_cancelled";
        if ("cancelledButActive".equals(from) && isActiveState(to)) return "vpn_paid_resumed";
        if (isActiveState(from) && isActiveState(to)) return null;
        if (("inGracePeriod".equals(from) || "inBillingRetry".equals(from)) && "active".equals(to)) return "vpn_renewed";
        if (("active".equals(from) || "trialing".equals(from)) && "inGracePeriod".equals(to)) return "vpn_grace_entered";
        if ("active".equals(from) && "inBillingRetry".equals(to)) return "vpn_billing_retry_entered";
        if (("expired".equals(from) || "revoked".equals(from)) && isActiveState(to)) return "vpn_subscription_restored";
        if ("expired".equals(to)) return "vpn_lapsed";
        if ("revoked".equals(to)) return "vpn_refunded";
        return "vpn_lifecycle_anomaly";
    }
    public final JSONObject readState() {
        try {
            // A missing or unparsable value yields an empty object, which the next persist
            // overwrites.
            return new JSONObject(((SharedPreferences) preferences.preferences).getString("state", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }
    /**
     * Synchronized so concurrent calls on the store cannot interleave their read-modify-write of
     * the single saved string.
     */
    public final synchronized void record(String owner, SubscriptionRecord record, long now) {
        if (owner == null || owner.trim().isEmpty()) return;
        // Every exception inside, including a failed commit, is swallowed, so the call just stops
        // at that point.
        try {
            JSONObject state = readState();
            String stateKey = owner + ":" + record.environment + ":" + record.chainId;
            JSONObject old = state.optJSONObject(stateKey);
            String previous = old == null ? null : old.optString("state", "");
            if (old != null) {
                long oldVersion = old.optLong("providerVersion");
                long oldRecordVersion = old.optLong("recordVersion");
                int oldPosition = old.optInt("chainPosition", -1);
                // A lower chainPosition is dropped, and a higher one is taken whatever its
                // versions. At the same position, the subscription id must equal node, and both
                // versions must be no lower and not both equal. With stored versions 5 and 3, the
                // pairs 5/4 and 6/3 are accepted, while 6/2 and 5/3 are rejected.
                if (record.chainPosition < oldPosition) return;
                if (record.chainPosition == oldPosition) {
                    if (!record.subscriptionId.equals(old.optString("node")) ||
                            record.providerVersion < oldVersion || record.recordVersion < oldRecordVersion ||
                            (record.providerVersion == oldVersion && record.recordVersion == oldRecordVersion)) {
                        return;
                    }
                }
                // An unrecognised stored state counts as no previous state, so no event follows.
                if (!KNOWN_STATES.contains(previous)) previous = null;
            }
            String checkoutSetKey = "checkout:" + owner + ":" + record.purchaseTokenHash;
            long recentCheckout = state.optLong(checkoutSetKey);
            // A checkout seen within the last 7 days before a first-known chain counts as a start from newUser.
            if (previous == null && record.isFirstKnownChain && recentCheckout > 0 &&
                    now >= recentCheckout && now - recentCheckout <= 7L * 24L * 60L * 60L * 1000L &&
                    ("trialing".equals(record.state) || isActiveState(record.state))) {
                // Applies only when nothing usable was stored for this key. The window is 7 * 24 *
                // 60 * 60 * 1000 = 604,800,000 ms, and a marker stamped after now does not count.
                previous = "newUser";
            }
            // The checkout marker is consumed by this record.
            state.remove(checkoutSetKey);
            // savedAt is the value persistState sorts on when trimming.
            state.put(stateKey, new JSONObject().put("state", record.state).put("providerVersion", record.providerVersion)
                    .put("recordVersion", record.recordVersion).put("node", record.subscriptionId).put("chainPosition", record.chainPosition).put("savedAt", now));
            // Saved before any event is built, so a failed commit ends the call with no event.
            persistState(state, stateKey);
            if (previous == null || previous.equals(record.state)) return;
            String event = transitionEvent(previous, record.state);
            if (event == null) return;
            x0_2.e(new AppRuntimeHelper(event, previous, record, 24));
        } catch (Exception ignored) {
        }
    }
    public final void persistState(JSONObject state, String keepKey) {
        // Evicts until at most 128 keys remain. Each round scans all keys for the smallest
        // timestamp and never removes keepKey, and entries without savedAt read as 0, so they go
        // first.
        while (state.length() > 128) {
            Iterator<String> keys = state.keys();
            String oldest = null;
            long oldestAt = Long.MAX_VALUE;
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.equals(keepKey)) continue;
                JSONObject entry = state.optJSONObject(key);
                // Checkout markers are raw longs, the rest are objects.
                long at = entry == null ? state.optLong(key) : entry.optLong("savedAt");
                if (oldest == null || at < oldestAt) { oldest = key; oldestAt = at; }
            }
            if (oldest == null) break;
            state.remove(oldest);
        }
        // commit writes synchronously and reports failure, which is turned into an
        // IllegalStateException for the caller.
        if (!((SharedPreferences) preferences.preferences).edit().putString("state", state.toString()).commit()) {
            throw new IllegalStateException("Lifecycle persistence failed");
        }
    }

}
