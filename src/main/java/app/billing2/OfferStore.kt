/*
 * Keeps a small list of pending purchase requests in private SharedPreferences as one JSON array,
 * so a purchase token can later be tied back to the offer that started it. Each synchronized
 * method loads the list, changes it in memory and writes it back with saveContexts, all under the
 * instance monitor. Loading drops expired entries and writes the pruned list back. Entries start
 * with no purchase token, and attachPurchaseToken claims one only when exactly one unclaimed entry
 * fits the product and subject.
 */
package app.billing2

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import java.util.UUID

class OfferStore {
    private val prefs: SharedPreferences

    constructor(context: Context) {
        // The preferences are opened from the application context, and the file is private to the
        // app.
        prefs = context.getApplicationContext().getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE
        )
    }

    /** Stored entries pruned by ttl; the pruned list is written back. */
    fun loadContexts(now: Long): ArrayList<PurchaseRequest> {
        val out = ArrayList<PurchaseRequest>()
        val raw = prefs.getString(KEY_CONTEXTS, null)
        // A missing or blank value gives an empty list and skips the write-back.
        if (!HomeOffer.isNotBlank(raw)) return out
        try {
            val array = JSONArray(raw)
            for (i in 0..<array.length()) {
                val context: PurchaseRequest = PurchaseRequest.fromJson(array.getJSONObject(i))
                // An entry is kept only if startedAtMs is positive and its age is at most TTL_MS
                // (86,400,000 ms). With now = 100,000,000, an entry started at 13,600,000 is kept,
                // and one started at 13,599,999 is dropped.
                if (context.startedAtMs > 0 && (now - context.startedAtMs) <= TTL_MS) out.add(context)
            }
        } catch (ignored: Throwable) {
            // Any failure, even a single malformed element, throws away the whole stored list
            // rather than keeping the readable part.
            prefs.edit().remove(KEY_CONTEXTS).apply()
            return ArrayList<PurchaseRequest>()
        }
        // Because of this write-back, even read-only lookups persist the pruning.
        saveContexts(out)
        return out
    }

    /** Writes the entries as a JSON array, or clears the key when there are none. */
    fun saveContexts(contexts: ArrayList<PurchaseRequest>) {
        // Removing the key here means the next loadContexts takes its early return.
        if (contexts.isEmpty()) {
            prefs.edit().remove(KEY_CONTEXTS).apply()
            return
        }
        val array = JSONArray()
        for (context in contexts) {
            val id = context.identity
            val o = JSONObject()
            try {
                o.put("requestId", context.requestId)
                o.put("startedAtMs", context.startedAtMs)
                PurchaseRequest.putIfPresent(o, "targetProductId", context.targetProductId)
                PurchaseRequest.putIfPresent(o, "sourceProductId", context.sourceProductId)
                PurchaseRequest.putIfPresent(o, "sourcePurchaseToken", context.sourcePurchaseToken)
                PurchaseRequest.putIfPresent(o, "purchaseToken", context.purchaseToken)
                PurchaseRequest.putIfPresent(o, "offerTag", context.offerTag)
                PurchaseRequest.putIfPresent(o, "googleBasePlanId", context.googleBasePlanId)
                PurchaseRequest.putIfPresent(o, "googleOfferId", context.googleOfferId)
                PurchaseRequest.putIfPresent(o, "promotionId", context.promotionId)
                PurchaseRequest.putIfPresent(o, "episodeId", context.episodeId)
                PurchaseRequest.putIfPresent(o, "recommendationToken", context.recommendationToken)
                PurchaseRequest.putIfPresent(o, "recommendationType", context.recommendationType)
                PurchaseRequest.putIfPresent(o, "userType", context.userType)
                PurchaseRequest.putIfPresent(o, "subscriptionKind", context.subscriptionKind)
                // The identity fields are flattened into the same object as the request fields,
                // next to them.
                o.put("authenticated", id.authenticated)
                o.put("sessionGeneration", id.sessionGeneration)
                PurchaseRequest.putIfPresent(o, "sub", id.sub)
                PurchaseRequest.putIfPresent(o, "deviceId", id.deviceId)
            } catch (e: JSONException) {
                // A JSONException is wrapped in an unchecked exception, so one bad entry aborts
                // the save and nothing is written.
                throw IllegalStateException("cannot serialize Home Offer context", e)
            }
            array.put(o)
        }
        prefs.edit().putString(KEY_CONTEXTS, array.toString()).apply()
    }

    /** Creates and persists a new entry for the spec. */
    @Synchronized
    fun createContext(
        spec: HomeOfferSpec?,
        activeProductId: String?,
        activePurchaseToken: String?,
        now: Long
    ): PurchaseRequest {
        // require throws IllegalArgumentException when the spec is null or incomplete.
        require(!(spec == null || !spec.isComplete)) { "valid Home Offer spec required" }
        val contexts: ArrayList<PurchaseRequest> = loadContexts(now)

        val identity = spec.identity
        if (identity != null) {
            // Entries accepted by a PurchaseFilter built from the spec's identity are removed
            // before the new entry is added.
            contexts.removeIf(
                PurchaseFilter(
                    identity,
                    0
                )
            )
        }

        val context = PurchaseRequest(
            UUID.randomUUID().toString(),
            now,
            spec.planId,
            activeProductId,
            activePurchaseToken,
            /* purchaseToken= */
            null,
            spec.currencyCode,
            spec.billingPeriod,
            spec.episodeId,
            spec.displayTitle,
            spec.replacementKind,
            spec.productId,
            spec.priceText,
            spec.subtitle,
            spec.footer,
            spec.identity as Identity
        )
        contexts.add(context)
        saveContexts(contexts)
        return context
    }

    /** Entry with a matching purchase token, else null. */
    @Synchronized
    fun findByToken(now: Long, token: String?): PurchaseRequest? {
        if (!HomeOffer.isNotBlank(token)) return null
        // This matches on the token alone and does not check identity. A blank token returns
        // before loading, so no pruning write happens.
        for (context in loadContexts(now)) if (token == context.purchaseToken) return context
        return null
    }

    /**
     * Attaches a purchase token to the single unclaimed entry for the product and identity.
     * An entry that already holds the token is returned if its identity matches; several
     * candidates give null.
     */
    @Synchronized
    fun attachPurchaseToken(
        productId: String?,
        token: String?,
        identity: Identity,
        now: Long
    ): PurchaseRequest? {
        if (!HomeOffer.isNotBlank(productId) || !HomeOffer.isNotBlank(token)) return null
        val contexts: ArrayList<PurchaseRequest> = loadContexts(now)
        var candidate: PurchaseRequest? = null
        for (context in contexts) {
            // An entry that already holds this token wins over any candidate found before it in
            // the list, and a subject mismatch gives null.
            if (token == context.purchaseToken) {
                return if (identity.isSameSubject(context.identity)) context else null
            }
            if (context.purchaseToken == null && productId == context.targetProductId && identity.isSameSubject(context.identity)) {
                // A second matching unclaimed entry gives null, and nothing is saved.
                if (candidate != null) return null
                candidate = context
            }
        }
        if (candidate == null) return null
        // The candidate is the same object held in contexts, so saving that list stores the new
        // token.
        candidate.purchaseToken = token
        saveContexts(contexts)
        return candidate
    }

    /** The single unclaimed entry for the identity, or null if there is none or there are several. */
    @Synchronized
    fun findUnclaimed(identity: Identity, now: Long): PurchaseRequest? {
        val contexts: ArrayList<PurchaseRequest> = loadContexts(now)
        var unclaimed: PurchaseRequest? = null
        for (context in contexts) {
            if (context.purchaseToken == null && identity.isSameSubject(context.identity)) {
                // Two unclaimed entries for the same subject count as ambiguous and give null.
                if (unclaimed != null) return null
                unclaimed = context
            }
        }
        return unclaimed
    }

    companion object {
        private val PREFS_NAME = "home_offer_purchase_context"
        private val KEY_CONTEXTS = "contexts"

        /** Entries older than 24 hours are dropped. */
        private val TTL_MS = 24L * 60 * 60 * 1000

        /** Lazily-created process-wide instance. */
        @Volatile
        private var sInstance: OfferStore? = null

        /** Returns the process-wide OfferStore, creating it on first call. */
        @JvmStatic
        fun getInstance(context: Context): OfferStore {
            // The first check skips the lock once the instance exists. The @Volatile field makes a
            // finished instance visible to other threads.
            if (sInstance == null) {
                synchronized(OfferStore::class.java) {
                    if (sInstance == null) {
                        // Only the application context is passed on, so the singleton does not
                        // hold the caller's context.
                        val appContext: Context = context.getApplicationContext()
                        sInstance = OfferStore(appContext)
                    }
                }
            }
            return sInstance!!
        }
    }
}
