/*
 * Keeps the current subscription checkout attempt in memory and persists pending and completed
 * state as one JSON document in SharedPreferences. beginSubscription normalizes its inputs, hashes
 * identifiers with SHA-256, makes the new CacheEntry current and schedules a DispatchTask in the
 * background. findMatchingSubscription later decides whether a purchase belongs to that attempt by
 * time window, product and hashed identity. loadState and saveState convert between
 * SharedPreferences and a CheckoutStateHolder. Both turn malformed or unsaved state into
 * IllegalStateException.
 */
package app.billing;

import android.content.Context;

import androidx.annotation.Nullable;

import app.billing2.OfferHelper;
import app.core.DispatchTask;
import checkout.CacheEntry;
import installation.CheckoutStateHolder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Durable store for checkout analytics state (pending checkout + completion idempotency).
 *
 * <p>Stores a single current checkout attempt and a set of completed idempotency keys.
 */
public final class CheckoutStore {

    private static final String PREFS = "subscription_checkout_analytics";
    private static final String KEY_STATE = "state";
    private static final int SCHEMA_VERSION = 1;
    /**
     * 30 days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000.
     */
    private static final long PENDING_TTL_MS = 30L * 24L * 60L * 60L * 1000L;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed store.
     */
    public static volatile CheckoutStore INSTANCE;

    public final Object lock = new Object();
    public final AppHost storage;
    public final CheckoutJournal cache;

    @Nullable
    public volatile CacheEntry currentSubscription;
    public final HashSet completedKeys = new HashSet<String>();

    /**
     * The unsynchronized read serves the common case; the second read under the class lock stops
     * two threads from each creating a store. The store keeps only the application context.
     */
    public static CheckoutStore getInstance(Context context) {
        CheckoutStore store = INSTANCE;
        if (store == null) {
            synchronized (CheckoutStore.class) {
                store = INSTANCE;
                if (store == null) {
                    Context appContext = context.getApplicationContext();
                    store = new CheckoutStore(new AppHost(appContext), context.getPackageName()
                        + ":APP_ID_PLACEHOLDER:API_KEY_PLACEHOLDER:PRODUCTION");
                    INSTANCE = store;
                }
            }
        }
        return store;
    }

    public CheckoutStore(AppHost storage, String scope) {
        this.storage = storage;
        // The scope is hashed to a 64-character hex id for the journal.
        String uid = sha256Hex(scope);
        this.cache = new CheckoutJournal(new OfferHelper(storage, 21), uid);
    }

    public final CacheEntry beginSubscription(
        String displayCurrencyCode,
        String displayPrice,
        String entitlementSubscriptionId,
        String merchantToken,
        String merchantEmail,
        boolean trialEligible,
        String source,
        String placement,
        String subscriptionState,
        boolean restored,
        String uid,
        String purchaseToken,
        long nowElapsedMs
    ) {
        // A blank first argument is rejected before anything is created or stored.
        if (isBlank(displayCurrencyCode)) {
            throw new IllegalArgumentException("targetProductId required");
        }
        // Blank merchantEmail becomes unknown and blank placement becomes paywall. Any
        // subscriptionState other than new_user, active, cancelled_but_active or expired becomes
        // unknown. uid and purchaseToken are kept only as SHA-256 hex, or null when blank, and
        // each call gets a fresh random UUID.
        CacheEntry state = new CacheEntry(
            UUID.randomUUID().toString(),
            nowElapsedMs,
            displayCurrencyCode,
            displayPrice,
            entitlementSubscriptionId,
            merchantToken,
            isBlank(merchantEmail) ? "unknown" : merchantEmail,
            trialEligible,
            source,
            isBlank(placement) ? "paywall" : placement,
            "new_user".equals(subscriptionState) || "active".equals(subscriptionState)
                || "cancelled_but_active".equals(subscriptionState)
                || "expired".equals(subscriptionState)
                ? subscriptionState
                : "unknown",
            restored,
            isBlank(uid) ? null : sha256Hex(uid),
            isBlank(purchaseToken) ? null : sha256Hex(purchaseToken)
        );
        // The latest call's entry replaces any earlier one; the field is volatile, so lock-free
        // readers see it too.
        synchronized (lock) {
            currentSubscription = state;
        }
        // If the executor refuses the task, the failure is swallowed and the entry is still
        // returned and current.
        BackgroundExecutor.execute(new DispatchTask(this, state, nowElapsedMs, 10));
        return state;
    }

    @Nullable
    public final CacheEntry findMatchingSubscription(
        @Nullable List productIds,
        long purchaseTimeMillis,
        @Nullable String uid,
        @Nullable String purchaseToken,
        long nowElapsedMs
    ) {
        CacheEntry state = currentSubscription;
        if (state == null || purchaseTimeMillis <= 0L) {
            return null;
        }
        // The attempt must not lie in the future relative to nowElapsedMs, nor be older than
        // PENDING_TTL_MS.
        if (nowElapsedMs < state.createdAt || nowElapsedMs - state.createdAt > PENDING_TTL_MS) {
            return null;
        }
        // A purchase may predate the attempt by up to one hour. With createdAt 10,000,000, a
        // purchase time of 6,400,000 passes (6,400,000 + 3,600,000 is not below createdAt), but
        // 6,399,999 is rejected.
        if (purchaseTimeMillis + 60L * 60L * 1000L < state.createdAt) {
            return null;
        }
        if (productIds == null || productIds.isEmpty()) {
            return null;
        }
        String targetProductId = (String) state.targetProductId;
        String entitlementSubscriptionId = (String) state.entitlementSubscriptionId;
        // Matches on the target id, or on the entitlement id when the attempt accepts entitlements
        // and that id is not blank.
        boolean productMatched = productIds.contains(targetProductId)
            || (state.acceptsEntitlement
                && !isBlank(entitlementSubscriptionId)
                && productIds.contains(entitlementSubscriptionId));
        if (!productMatched) {
            return null;
        }
        String uidHash = (String) state.uidHash;
        String tokenHash = (String) state.tokenHash;
        // An attempt with neither a uid hash nor a token hash never matches, so a match needs at
        // least one identity check.
        if (isBlank(uidHash) && isBlank(tokenHash)) {
            return null;
        }
        // Each stored hash must equal the hash of the supplied value; a blank supplied value
        // hashes to null and so fails against a stored hash.
        if (!isBlank(uidHash)) {
            String uidMatch = isBlank(uid) ? null : sha256Hex(uid);
            if (!uidHash.equals(uidMatch)) {
                return null;
            }
        }
        if (!isBlank(tokenHash)) {
            String tokenMatch = isBlank(purchaseToken) ? null : sha256Hex(purchaseToken);
            if (!tokenHash.equals(tokenMatch)) {
                return null;
            }
        }
        return state;
    }

    public final boolean isCurrentSubscription(CacheEntry entry) {
        CacheEntry state = currentSubscription;
        // Compares attempt ids, so a different object carrying the same id also counts as current.
        return state != null && ((String) state.attemptId).equals((String) entry.attemptId);
    }

    /**
     * Synchronized on the store instance, a separate monitor from lock. It reloads persisted
     * state, drops the pending entry only when the attempt id matches, and writes back. A load
     * failure propagates as IllegalStateException.
     */
    public final synchronized void clearPending(long nowElapsedMs, String attemptId) {
        CheckoutStateHolder cache = loadState(nowElapsedMs);
        CacheEntry pending = (CacheEntry) cache.pending;
        if (pending != null && ((String) pending.attemptId).equals(attemptId)) {
            cache.pending = null;
            saveState(cache);
        }
    }

    public final CheckoutStateHolder loadState(long nowElapsedMs) {
        CheckoutStateHolder cache = new CheckoutStateHolder(3);
        android.content.SharedPreferences prefs = storage.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String raw = prefs.getString(KEY_STATE, null);
        // No saved value yields an empty holder; a saved value that is present but blank counts as
        // corrupt.
        if (raw == null) return cache;
        try {
            if (isBlank(raw)) throw new IllegalStateException("unknown checkout state");
            JSONObject root = new JSONObject(raw);
            // A missing schema field is accepted; only a different number is rejected.
            if (root.has("schema") && root.getInt("schema") != SCHEMA_VERSION) {
                throw new IllegalStateException("unknown checkout schema");
            }
            if (root.has("completed") && !(root.get("completed") instanceof JSONArray)) {
                throw new IllegalStateException("unknown checkout state");
            }
            JSONObject pending = root.optJSONObject("pending");
            if (pending != null) {
                CacheEntry entry = CacheEntry.fromJson(pending);
                // An invalid or expired pending entry is dropped without failing the load; a
                // createdAt of 0 or less is invalid.
                boolean valid = !isBlank((String) entry.attemptId) && !isBlank((String) entry.targetProductId);
                valid = valid
                    && entry.createdAt > 0L
                    && nowElapsedMs >= entry.createdAt
                    && nowElapsedMs - entry.createdAt <= PENDING_TTL_MS;
                if (valid) cache.pending = entry;
            }
            JSONArray completed = root.optJSONArray("completed");
            if (completed != null) {
                for (int i = 0; i < completed.length(); i++) {
                    String key = completed.optString(i, null);
                    // Every completed key must be 64 lowercase hex digits, the shape sha256Hex
                    // produces; one bad key fails the whole load.
                    if (key == null || !key.matches("[0-9a-f]{64}")) {
                        throw new IllegalStateException("unknown completion key");
                    }
                    ((LinkedHashSet) cache.completedKeys).add(key);
                }
            }
            return cache;
        } catch (Throwable t) {
            // Every failure, including JSON parse errors and the checks above, becomes this one
            // exception with no cause attached.
            throw new IllegalStateException("checkout state unavailable");
        }
    }

    public final void saveState(CheckoutStateHolder cache) {
        CacheEntry pending = (CacheEntry) cache.pending;
        LinkedHashSet completed = (LinkedHashSet) cache.completedKeys;
        // With nothing to keep, the key is removed rather than written empty. commit is
        // synchronous, and a false result becomes an exception.
        if (pending == null && completed.isEmpty()) {
            if (!storage.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_STATE).commit()) {
                throw new IllegalStateException("checkout state not durable");
            }
            return;
        }
        try {
            JSONObject root = new JSONObject();
            // The schema number is written on every save so loadState can reject documents from
            // another schema.
            root.put("schema", SCHEMA_VERSION);
            if (cache.pending != null) root.put("pending", CacheEntry.toJson((CacheEntry) cache.pending));
            JSONArray completedArray = new JSONArray();
            for (Object key : completed) completedArray.put((String) key);
            root.put("completed", completedArray);
            String payload = root.toString();
            if (!storage.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_STATE, payload)
                .commit()) {
                throw new IllegalStateException("checkout state not durable");
            }
        } catch (JSONException e) {
            throw new IllegalStateException("cannot persist checkout analytics state", e);
        }
    }

    @Nullable
    public static String optStringOrNull(JSONObject obj, String key) {
        // Whitespace-only values are treated the same as absent ones.
        String value = obj.optString(key, null);
        return isBlank(value) ? null : value;
    }

    public static void putIfPresent(JSONObject obj, String key, @Nullable String value)
        throws JSONException {
        if (isBlank(value)) return;
        obj.put(key, value);
    }

    public static boolean isBlank(@Nullable String value) {
        return value == null || value.trim().isEmpty();
    }

    @Nullable
    public static String sha256Hex(@Nullable String value) {
        // Blank input returns null instead of a hash, so absent identifiers stay null.
        if (isBlank(value)) return null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            // Each byte becomes two lowercase hex digits, giving 64 characters for the 32-byte
            // SHA-256 digest.
            for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
