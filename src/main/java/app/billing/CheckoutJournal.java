/*
 * Limits how often a checkout call is made for one storage key, within this process and across
 * restarts. submit is the entry point. Under the instance lock it reads the persisted journal
 * through loadJournal and checks legacy, owner and checkout guards plus two in-memory maps. It
 * writes a PREPARED record before it calls the submitter and writes the outcome afterwards, each
 * through appendDetail and saveJournal. The journal holds a "guards" object keyed by hashed names
 * and a "details" array of at most 200 records. It is stored as one SharedPreferences string.
 */
package app.billing;

import androidx.appcompat.app.k0_2;
import app.billing2.OfferHelper;
import com.fenrivel.haloswan.pay.CheckoutSubmissionOutcome;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CheckoutJournal {
    /**
     * Generated once when the class loads, so each process run has its own value. Guards are
     * tagged with it, which lets loadJournal tell entries written by another run apart from this
     * run's entries.
     */
    public static final String INSTANCE_ID = UUID.randomUUID().toString();
    public final OfferHelper host;
    public final String scope;
    /**
     * Caps the persisted guards and both in-memory maps at 4096; submit returns UNKNOWN with false
     * instead of growing past it.
     */
    public final int maxEntries;
    public final String processId;
    /**
     * sessions is keyed by the hashed "checkout" guard name, while owners is keyed by the raw
     * storage key; both map to the owner object that first claimed the key in this process.
     */
    public final HashMap<String, CheckoutState> sessions = new HashMap<String, CheckoutState>();
    public final HashMap<String, Object> owners = new HashMap<String, Object>();

    public CheckoutJournal(final OfferHelper rawHost, final String scope) {
        this.host = rawHost;
        this.scope = scope;
        this.maxEntries = 4096;
        this.processId = INSTANCE_ID;
    }

    /**
     * Hashes "key|namespace", so one storage key yields distinct guard names for "checkout",
     * "legacy", "owner" and "legacy_success". loadJournal accepts only 64 lowercase hex characters
     * as guard names.
     */
    public static String guardKey(final String key, final String namespace) {
        return CheckoutStore.sha256Hex(key + "|" + namespace);
    }

    /**
     * Used for every refusal that returns before the submitter is called; the SUPPRESSED outcome
     * is paired with true.
     */
    public static k0_2 suppressed() {
        return new k0_2(CheckoutSubmissionOutcome.SUPPRESSED, true, 6);
    }

    // Entries left PREPARED by another process are marked as interrupted and persisted.
    public final JSONObject loadJournal() throws JSONException {
        // Mode 0 is MODE_PRIVATE; the same preference file and key are written by saveJournal.
        final String raw = ((AppHost) host.target).context
                .getSharedPreferences("subscription_checkout_analytics", 0)
                .getString("submission_v2", null);
        // With nothing stored, an empty schema-2 journal is returned; it is not written until a
        // caller saves it.
        if (raw == null) {
            return new JSONObject()
                    .put("schema", 2)
                    .put("guards", new JSONObject())
                    .put("details", new JSONArray());
        }
        // An empty string or more than 1048576 UTF-8 bytes is rejected; saveJournal refuses to
        // write past the same limit.
        if (raw.isEmpty() || raw.getBytes(StandardCharsets.UTF_8).length > 1048576) {
            throw new IllegalStateException("unknown journal");
        }
        final JSONObject value = new JSONObject(raw);
        // The details cap of 200 matches appendDetail, which keeps at most 199 old records plus
        // the new one.
        if (value.getInt("schema") != 2
                || !(value.get("guards") instanceof JSONObject)
                || !(value.get("details") instanceof JSONArray)
                || value.getJSONObject("guards").length() > maxEntries
                || value.getJSONArray("details").length() > 200) {
            throw new IllegalStateException("unknown journal");
        }
        final JSONObject guards = value.getJSONObject("guards");
        final Iterator<String> iterator = guards.keys();
        boolean changed = false;
        while (iterator.hasNext()) {
            final String candidateKey = iterator.next();
            final JSONObject guard = guards.getJSONObject(candidateKey);
            // A guard without an "s" string throws JSONException here, before the validation below
            // runs.
            final String state = guard.getString("s");
            // Any malformed guard rejects the whole journal: the name must be 64 hex characters,
            // the scope a non-empty string, and the state one of the seven listed values.
            if (candidateKey == null
                    || !candidateKey.matches("[0-9a-f]{64}")
                    || !(guard.get("scope") instanceof String)
                    || guard.getString("scope").isEmpty()
                    || (!"PREPARED".equals(state)
                    && !"LEGACY_UNKNOWN".equals(state)
                    && !"NOT_CALLED".equals(state)
                    && !"SDK_RETURNED".equals(state)
                    && !"UNKNOWN".equals(state)
                    && !"OWNER_GUARD".equals(state)
                    && !"INTERRUPTED_UNKNOWN".equals(state))) {
                throw new IllegalStateException("unknown journal");
            }
            // submit saves PREPARED before it calls the submitter, so a PREPARED guard from
            // another run means that call may have happened without its outcome being recorded.
            // Guards without a "process" field are left unchanged.
            if ("PREPARED".equals(state)
                    && guard.has("process")
                    && !processId.equals(guard.getString("process"))) {
                guard.put("s", "INTERRUPTED_UNKNOWN");
                final JSONArray details = value.getJSONArray("details");
                // Every detail record with the same key is updated so that it agrees with the
                // guard.
                for (int i = 0; i < details.length(); i++) {
                    if (candidateKey.equals(details.getJSONObject(i).optString("key"))) {
                        details.getJSONObject(i).put("state", "INTERRUPTED_UNKNOWN");
                    }
                }
                changed = true;
            }
        }
        // Rewrites only when something was converted; if that write fails it throws rather than
        // return state it cannot keep, and submit turns the exception into UNKNOWN.
        if (changed && !saveJournal(value)) {
            throw new IllegalStateException("unknown journal not durable");
        }
        return value;
    }

    /**
     * Returns false if the serialized journal exceeds 1048576 bytes, if commit reports a failed
     * write, or if anything throws. commit writes synchronously, so true means the write
     * succeeded.
     */
    public final boolean saveJournal(final JSONObject journal) {
        try {
            final String serialized = journal.toString();
            return serialized.getBytes(StandardCharsets.UTF_8).length <= 1048576
                    && ((AppHost) host.target).context
                    .getSharedPreferences("subscription_checkout_analytics", 0)
                    .edit().putString("submission_v2", serialized).commit();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * synchronized makes the whole load, check, call and save sequence atomic per journal
     * instance. The result carries the outcome and whether the final state was persisted.
     */
    public final synchronized k0_2 submit(final Object owner,
                                          final String historicalKey,
                                          final JSONObject detail,
                                          final String storageKey,
                                          final LinkedHashSet<String> legacyKeys,
                                          final CacheEntryCondition requestCurrent,
                                          final DispatchSupplier submitter) {
        // A null owner, a storage key that is not 64 hex characters, or a request that is no
        // longer current is refused before the journal is read.
        if (owner == null
                || storageKey == null
                || !storageKey.matches("[0-9a-f]{64}")
                || !requestCurrent.getAsBoolean()) {
            return suppressed();
        }
        final String checkoutKey = guardKey(storageKey, "checkout");
        CheckoutState state = sessions.get(checkoutKey);
        // Owners are compared by reference: a second owner object for a key already claimed in
        // this process is refused.
        if (state != null && state.owner != owner) {
            return suppressed();
        }
        try {
            final JSONObject journal = loadJournal();
            final JSONObject guards = journal.getJSONObject("guards");
            // Each legacy key is stored as a LEGACY_UNKNOWN guard with scope "*". These additions
            // reach storage only if a save happens later in this call. A malformed legacy key ends
            // the call with UNKNOWN.
            for (String previousKey : legacyKeys) {
                if (previousKey == null || !previousKey.matches("[0-9a-f]{64}")) {
                    return new k0_2(CheckoutSubmissionOutcome.UNKNOWN, false, 6);
                }
                final String legacy = guardKey(previousKey, "legacy");
                if (!guards.has(legacy)) {
                    if (guards.length() >= maxEntries) {
                        return new k0_2(CheckoutSubmissionOutcome.UNKNOWN, false, 6);
                    }
                    guards.put(legacy, new JSONObject().put("s", "LEGACY_UNKNOWN").put("scope", "*"));
                }
            }
            // The storage key itself is refused if it was ever registered as a legacy key,
            // including by the loop just above.
            if (guards.has(guardKey(storageKey, "legacy"))) {
                return suppressed();
            }
            final String ownerKey = guardKey(storageKey, "owner");
            final Object registeredOwner = owners.get(storageKey);
            // Refuses when another object holds the key in memory, or when a persisted owner guard
            // exists but no owner is registered in this process, which happens when an earlier run
            // wrote that guard.
            if ((registeredOwner != null && registeredOwner != owner)
                    || (guards.has(ownerKey) && registeredOwner == null)) {
                return suppressed();
            }
            if (!guards.has(ownerKey)) {
                // Without an owner guard, an existing checkout or legacy_success guard means
                // earlier activity on the key that this process did not claim.
                if (registeredOwner == null
                        && (guards.has(guardKey(storageKey, "checkout"))
                        || guards.has(guardKey(storageKey, "legacy_success")))) {
                    return suppressed();
                }
                if (guards.length() >= maxEntries
                        || (registeredOwner == null && owners.size() >= maxEntries)) {
                    return new k0_2(CheckoutSubmissionOutcome.UNKNOWN, false, 6);
                }
                // The owner guard enters storage with the next successful save in this call; the
                // in-memory owner is registered at once.
                guards.put(ownerKey, new JSONObject()
                        .put("s", "OWNER_GUARD")
                        .put("scope", scope)
                        .put("trace", historicalKey)
                        .put("process", processId));
                owners.put(storageKey, owner);
            }
            // On the first call in this process, any persisted checkout guard means an earlier run
            // already reached this key.
            if (state == null) {
                if (guards.has(checkoutKey)) {
                    return suppressed();
                }
                if (guards.length() >= maxEntries || sessions.size() >= maxEntries) {
                    return new k0_2(CheckoutSubmissionOutcome.UNKNOWN, false, 6);
                }
                state = new CheckoutState(owner);
                sessions.put(checkoutKey, state);
            } else {
                // A persisted checkout guard written under a different scope is refused.
                final JSONObject existing = guards.optJSONObject(checkoutKey);
                if (existing != null && !scope.equals(existing.optString("scope"))) {
                    return suppressed();
                }
                // submitted marks an outcome that was not persisted. It is saved again before
                // anything else, and a failed save returns that outcome with false.
                if (state.submitted) {
                    appendDetail(journal, checkoutKey, historicalKey, detail, state.outcome.name());
                    if (!saveJournal(journal)) {
                        return new k0_2(state.outcome, false, 6);
                    }
                    state.submitted = false;
                }
                // Only NOT_CALLED with fewer than two attempts goes on to a new call. For example,
                // a stored UNKNOWN outcome or a second NOT_CALLED after two attempts is returned
                // with true, and the submitter is not called.
                if (state.outcome != CheckoutSubmissionOutcome.NOT_CALLED
                        || state.attempts >= 2) {
                    return new k0_2(state.outcome, true, 6);
                }
            }
            // PREPARED is persisted before the submitter runs, so a crash during the call leaves a
            // PREPARED guard for loadJournal to convert.
            appendDetail(journal, checkoutKey, historicalKey, detail, "PREPARED");
            if (!saveJournal(journal)) {
                // If PREPARED cannot be saved, the submitter is not called, and the next call
                // first retries persisting this session's outcome.
                state.submitted = true;
                return new k0_2(CheckoutSubmissionOutcome.NOT_CALLED, false, 6);
            }
            // The request is checked again after the save. If it is stale, NOT_CALLED is recorded
            // and attempts is not incremented.
            if (!requestCurrent.getAsBoolean()) {
                state.outcome = CheckoutSubmissionOutcome.NOT_CALLED;
            } else {
                // attempts counts every real call, including calls that throw.
                state.attempts++;
                try {
                    state.outcome = (CheckoutSubmissionOutcome) submitter.get();
                    // A SUPPRESSED value from the submitter is stored as UNKNOWN, so a suppressed
                    // result comes only from this class's own refusals.
                    if (state.outcome == CheckoutSubmissionOutcome.SUPPRESSED) {
                        state.outcome = CheckoutSubmissionOutcome.UNKNOWN;
                    }
                } catch (Throwable ignored) {
                    state.outcome = CheckoutSubmissionOutcome.UNKNOWN;
                }
            }
            appendDetail(journal, checkoutKey, historicalKey, detail, state.outcome.name());
            final boolean durable = saveJournal(journal);
            // An unsaved outcome leaves submitted true, and the retry branch above saves it on the
            // next call.
            state.submitted = !durable;
            return new k0_2(state.outcome, durable, 6);
        } catch (Throwable ignored) {
            // Any exception, including a rejected journal from loadJournal, ends the call with
            // UNKNOWN and false.
            return new k0_2(CheckoutSubmissionOutcome.UNKNOWN, false, 6);
        }
    }

    /**
     * Overwrites the checkout guard with the new state, then rebuilds details. It keeps only the
     * last 199 records, drops any earlier record with the same key, drops entries that are not
     * objects, and appends the new record. For example, with 200 records keep is 1, so indices 1
     * to 199 stay and the new one makes 200. With 5 records keep is 0, so all 5 stay unless one
     * shares the key.
     */
    public final void appendDetail(final JSONObject journal,
                                   final String checkoutKey,
                                   final String historicalKey,
                                   final JSONObject detail,
                                   final String state) throws JSONException {
        journal.getJSONObject("guards").put(checkoutKey, new JSONObject()
                .put("s", state)
                .put("scope", scope)
                .put("process", processId));
        final JSONArray current = journal.getJSONArray("details");
        final JSONArray retained = new JSONArray();
        final int keep = Math.max(0, current.length() - 199);
        for (int i = keep; i < current.length(); i++) {
            final JSONObject old = current.optJSONObject(i);
            if (old != null && !checkoutKey.equals(old.optString("key"))) {
                retained.put(old);
            }
        }
        retained.put(new JSONObject()
                .put("key", checkoutKey)
                .put("trace", historicalKey)
                .put("state", state)
                .put("context", detail));
        journal.put("details", retained);
    }
}
