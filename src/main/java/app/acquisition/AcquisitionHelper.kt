/*
 * Holds five untyped slots whose contents depend on which constructor filled them, plus companion
 * helpers for install attribution. The kind 8 instance keeps an AcquisitionPayload in holder,
 * which lets it keep one pending acquisition in shared preferences, encrypted with AES-GCM, and
 * drop it once it is seven days old. Instances of other numeric kinds hold a CountDownLatch(2) and
 * atomic result slots, which completeWith fills from worker callbacks. The list-taking constructor
 * (kind 12) carries tag sets and user flags read by fromJson. Other helpers build a Play-referrer
 * record, fetch the Firebase app instance id with a 3-second fallback, hash a signing signature,
 * and log resolved attribution to Firebase Analytics.
 */
package app.acquisition

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Pair
import app.acquisition2.AcquisitionPayload
import app.acquisition2.AcquisitionPayloadBuilder
import app.acquisition2.PayloadUtils
import app.firebaseid.InstanceIdCache
import app.identity.InstanceIdRegistry
import app.identity.PurchasesCallbackAdapter
import app.models.RecordHolder
import app.ixsatec.ErrorClassifier
import app.billing.CheckoutStore
import app.common.SessionStep
import app.core.BitSetDelegate
import app.reporting.AttributionReporter
import app.teltetor.AppRuntimeHelper
import app.tasks.ConsumerTask
import com.google.firebase.analytics.FirebaseAnalytics
import com.fenrivel.haloswan.pay.acquisition.InstallContextResolver
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Consumer
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import kotlin.math.max
import org.json.JSONObject

/** Holds up to five values whose meaning depends on [kind]. */
class AcquisitionHelper {

    /**
     * Chooses the slot layout: 8 for the payload and reporter set, 12 for the JSON-derived tags
     * and flags, and any other value for the latch and atomics.
     */
    @JvmField
    val kind: Int

    /**
     * Holds an AcquisitionPayload for kind 8, the winback tag set for kind 12, and a
     * CountDownLatch(2) otherwise; load and save cast it to AcquisitionPayload, so they need a
     * kind 8 instance.
     */
    @JvmField
    val holder: Any?

    @JvmField
    var store: Any? = null

    @JvmField
    var cache: Any? = null

    @JvmField
    var pending: Any? = null

    @JvmField
    var sink: Any? = null

    /**
     * Stores every argument as given, without checking that the values match the layout kind
     * implies.
     */
    constructor(
        holder: Any?,
        store: Any?,
        cache: Any?,
        pending: Any?,
        sink: Any?,
        kind: Int,
    ) {
        this.kind = kind
        this.holder = holder
        this.store = store
        this.cache = cache
        this.pending = pending
        this.sink = sink
    }

    companion object {
        /**
         * Used as the long 1 that reportAttribution logs when the instant-experience flag is true.
         */
        const val SIGNATURE_FINGERPRINT_VERIFIED = 1L

        /**
         * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, the age at which a pending acquisition is
         * discarded.
         */
        private const val MAX_PENDING_AGE_MS = 7L * 24L * 60L * 60L * 1000L
        private const val PENDING_PREF = "acquisition_pending_encrypted"
        private const val PENDING_KEY = "pending_v1"
        private const val RESOLVED_PREF = "acquisition_resolved_v1"
        private const val RESOLVED_LAST_REPORTED_KEY = "reported_key"

        /**
         * Needs the latch layout. A non-empty old replaces the pending reference, which starts as
         * "TUN_HTTP_FAILED". A non-empty sanitized callback is stored only while sink is still
         * empty, so the first detail wins. Every call counts the latch down once, so waiters are
         * released after two calls.
         */
        @JvmStatic
        fun completeWith(inflater: AcquisitionHelper, old: String, callback: String?) {
            if (old.isNotEmpty()) {
                (inflater.pending as AtomicReference<String>).set(old)
            }
            val safe = ErrorClassifier.sanitize(callback)
            if (safe.isNotEmpty()) {
                val detail = inflater.sink as AtomicReference<String>
                // compareAndSet compares references, and it succeeds against the empty literal
                // placed in sink at construction. The loop ends when the set succeeds or when
                // another thread has already stored a non-empty value, which is then kept.
                while (!detail.compareAndSet("", safe) && detail.get() === "") {}
            }
            (inflater.holder as CountDownLatch).countDown()
        }

        /**
         * Returns null when the current account has no user id or only whitespace. Otherwise the
         * id is trimmed and lower-cased, so " Abc " becomes "abc", and it is paired with the
         * observation time as a record.
         */
        @JvmStatic
        fun buildPlayReferrerRecord(
            context: Context,
            referrerUrl: String?,
            details: SessionStep,
            observedAtMs: Long,
        ): BitSetDelegate? {
            val entityId = AppRuntimeHelper.getInstance().account.userId
            // trim with it <= ' ' strips control characters as well as spaces.
            if (entityId != null && entityId.trim { it <= ' ' }.isNotEmpty()) {
                val builder = AcquisitionPayloadBuilder()
                builder.tenantId = "YOUR_TENANT_ID"
                builder.appId = "YOUR_APP_ID"
                builder.packageId = context.packageName
                builder.platform = "ANDROID"
                builder.environment = "PRODUCTION"
                builder.entityId = entityId.trim { it <= ' ' }.lowercase(Locale.ROOT)
                builder.adId = referrerUrl
                builder.adNetwork = "PLAY_REFERRER"
                builder.evidenceType = "UNKNOWN"
                builder.claimLevel = "UNKNOWN"
                builder.collectedAtTsMs = observedAtMs
                builder.installVersion = details.installVersion as String?
                builder.clickTimestampSeconds = details.clickTimestampSeconds
                builder.installBeginTimestampSeconds = details.installBeginTimestampSeconds
                builder.referrerSource = details.referrerSource as String?
                builder.instantExperience = details.instantExperience
                builder.attributionVerification = "NONE"
                val payload = AcquisitionPayload(builder)
                return BitSetDelegate(payload, observedAtMs)
            }
            return null
        }

        @JvmStatic
        fun createEmpty(): AcquisitionHelper =
            AcquisitionHelper(HashSet<String>(), HashSet<String>(), null, null, null, ArrayList<Any?>())

        /**
         * Leaves userType and the two exclude flags null when their key is absent, so a missing
         * key can be told apart from false. Adds one RecordHolder per object element of
         * activeSubscriptions and skips elements that are not objects.
         */
        @JvmStatic
        fun fromJson(json: JSONObject): AcquisitionHelper {
            val winbackTags = readStringSet(json, "winbackTagsUsed")
            val retentionTags = readStringSet(json, "retentionTagsUsed")
            val userType = if (json.has("userType")) json.optString("userType", null) else null
            val excludeWinback = if (json.has("excludeWinback")) json.optBoolean("excludeWinback") else null
            val excludeRetention = if (json.has("excludeRetention")) json.optBoolean("excludeRetention") else null
            val list = ArrayList<Any?>()
            val subsArray = json.optJSONArray("activeSubscriptions")
            if (subsArray != null) {
                for (i in 0 until subsArray.length()) {
                    val obj = subsArray.optJSONObject(i)
                    if (obj != null) {
                        RecordHolder.shared
                        obj.optString("productId", null)
                        obj.optBoolean("autoRenewing", false)
                        obj.optString("endingAt", null)
                        obj.optString("canceledAt", null)
                        list.add(RecordHolder(17, false))
                    }
                }
            }
            return AcquisitionHelper(winbackTags, retentionTags, userType, excludeWinback, excludeRetention, list)
        }

        /**
         * A missing key or non-array value gives an empty set. Empty strings are skipped and
         * duplicates collapse.
         */
        @JvmStatic
        fun readStringSet(json: JSONObject, key: String): HashSet<String> {
            val result = HashSet<String>()
            val arr = json.optJSONArray(key)
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val value = arr.optString(i)
                    if (value != null && value.isNotEmpty()) {
                        result.add(value)
                    }
                }
            }
            return result
        }

        /**
         * Delivers the cached id at once when called on the main thread, and otherwise posts it to
         * the registry handler. On a cache miss it posts a fallback task 3000 ms ahead. It then
         * hands the Firebase listener the same completed flag and fallback task.
         */
        @JvmStatic
        fun fetchAppInstanceId(context: Context, callback: Consumer<String?>) {
            val source = InstanceIdRegistry.instance
            val callback2 = PurchasesCallbackAdapter(callback)
            val cached = InstanceIdCache.read(source.prefsKey as String)
            if (cached != null) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    callback.accept(cached)
                    return
                }
                (source.handler as Handler).post(ConsumerTask(13, callback2, cached))
                return
            }
            // Shared by the fallback task, the listener and the catch block below.
            val completed = AtomicBoolean(false)
            val cleanup = ConsumerTask(14, completed, callback2)
            (source.handler as Handler).postDelayed(cleanup, max(0L, 3000L))
            try {
                FirebaseAnalytics.getInstance(context.applicationContext).appInstanceId
                    .addOnCompleteListener(InstanceIdCache(source, completed, cleanup, callback2))
            } catch (e: Throwable) {
                // If getInstance or listener setup throws, null is delivered only while the flag
                // is still false. The pending fallback is removed first, so the callback is not
                // also run from there.
                if (completed.compareAndSet(false, true)) {
                    (source.handler as Handler).removeCallbacks(cleanup)
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        callback2.consumer.accept(null)
                    } else {
                        (source.handler as Handler).post(ConsumerTask(13, callback2, null))
                    }
                }
            }
        }

        /**
         * Returns null when no signing fingerprint is available. Otherwise it returns the SHA-256
         * hex of the tenant, app, package, the literal false and the fingerprint, joined with
         * colons.
         */
        @JvmStatic
        fun buildSignature(context: Context): String? {
            val fingerprint = PayloadUtils.signingFingerprint(context) ?: return null
            return CheckoutStore.sha256Hex("YOUR_TENANT_ID:YOUR_APP_ID:" + context.packageName + ":false:" + fingerprint)
        }
    }

    /**
     * Reads an envelope holding base64 "iv" and "ciphertext", decrypts it with the payload's key
     * and a 128-bit GCM tag, and rebuilds the record from "context" and "collected_at_ms".
     */
    fun loadPendingAcquisition(context: Context): BitSetDelegate? {
        val payload = holder as AcquisitionPayload
        val prefs = context.applicationContext.getSharedPreferences(PENDING_PREF, Context.MODE_PRIVATE)
        val stored = prefs.getString(PENDING_KEY, null)
        // A missing or blank entry returns null without touching storage.
        if (stored != null && stored.trim { it <= ' ' }.isNotEmpty()) {
            try {
                val envelope = JSONObject(stored)
                val iv = java.util.Base64.getDecoder().decode(envelope.getString("iv"))
                val ciphertext = java.util.Base64.getDecoder().decode(envelope.getString("ciphertext"))
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, payload.getOrCreateKey(), GCMParameterSpec(128, iv))
                val plain = String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8)
                val data = try {
                    val root = JSONObject(plain)
                    val decoded = AcquisitionPayload.fromJson(root.getJSONObject("context"))
                    val collectedAt = root.getLong("collected_at_ms")
                    Pair(BitSetDelegate(decoded, collectedAt), collectedAt)
                } catch (ex: Exception) {
                    // Wrapping parse failures sends them to the outer catch, which clears the
                    // stored entry just as it does for a base64 or GCM tag failure.
                    throw IllegalArgumentException("Invalid pending acquisition", ex)
                }
                val collectedAt: Long = data.second
                val now = System.currentTimeMillis()
                // A timestamp later than now returns null but leaves the entry stored.
                if (now >= collectedAt) {
                    // Example: an entry collected 8 days ago is 691,200,000 ms old, which is at
                    // least 604,800,000, so it is cleared and null is returned.
                    if (now < collectedAt || now - collectedAt >= MAX_PENDING_AGE_MS) {
                        AcquisitionPayload.clearPending(context)
                        return null
                    }
                    return data.first
                }
            } catch (ex: Exception) {
                AcquisitionPayload.clearPending(context)
            }
        }
        return null
    }

    /**
     * Copies the attribution and UTM string fields through AttributionReporter. Timestamps and
     * revision default to 0 when absent, and the instant-experience flag is sent as 1 or 0. Logs
     * the result as install_attribution_resolved and then records the reported key.
     */
    fun reportAttribution(context: Context, obj: JSONObject) {
        val params = Bundle()
        AttributionReporter.putString(params, obj, "attribution_provider")
        AttributionReporter.putString(params, obj, "attribution_status")
        AttributionReporter.putString(params, obj, "attribution_verification")
        AttributionReporter.putString(params, obj, "utm_id")
        AttributionReporter.putString(params, obj, "utm_source")
        AttributionReporter.putString(params, obj, "utm_medium")
        AttributionReporter.putString(params, obj, "utm_campaign")
        AttributionReporter.putString(params, obj, "utm_content")
        AttributionReporter.putString(params, obj, "utm_term")
        AttributionReporter.putString(params, obj, "campaign_id")
        AttributionReporter.putString(params, obj, "campaign_name")
        AttributionReporter.putString(params, obj, "ad_group_id")
        AttributionReporter.putString(params, obj, "ad_id")
        AttributionReporter.putString(params, obj, "keyword_id")
        AttributionReporter.putString(params, obj, "claim_type")
        AttributionReporter.putString(params, obj, "conversion_type")
        AttributionReporter.putString(params, obj, "supply_placement")
        AttributionReporter.putString(params, obj, "country_or_region")
        params.putLong("context_revision", obj.optLong("context_revision", 0L))
        params.putLong(
            "attribution_observed_at_ms",
            obj.optLong("attribution_observed_at_ms", 0L),
        )
        params.putLong(
            "referrer_click_timestamp_seconds",
            obj.optLong("referrer_click_timestamp_seconds", 0L),
        )
        params.putLong(
            "install_begin_timestamp_seconds",
            obj.optLong("install_begin_timestamp_seconds", 0L),
        )
        AttributionReporter.putString(params, obj, "install_version")
        params.putLong(
            "instant_experience",
            if (obj.optBoolean("is_instant_experience", false)) SIGNATURE_FINGERPRINT_VERIFIED else 0L,
        )
        FirebaseAnalytics.getInstance(context.applicationContext).logEvent("install_attribution_resolved", params)
        val prefs = context.applicationContext.getSharedPreferences(
            RESOLVED_PREF, Context.MODE_PRIVATE
        )
        // apply writes in the background, so a read straight after may still see the previous key.
        prefs.edit().putString(RESOLVED_LAST_REPORTED_KEY, AttributionReporter.reportedKey(obj)).apply()
    }

    /**
     * Returns true only when the encrypted envelope is committed. A null record, a future
     * timestamp or any encoding or encryption failure returns false. A record seven or more days
     * old is removed from storage and also returns false.
     */
    fun savePendingAcquisition(context: Context, acquisition: BitSetDelegate?): Boolean {
        val payload = holder as AcquisitionPayload
        payload.keyAlias
        val currentTime2 = System.currentTimeMillis()
        if (acquisition != null) {
            val collectedAt = acquisition.longValue
            if (currentTime2 >= collectedAt) {
                if (currentTime2 >= collectedAt && currentTime2 - collectedAt < MAX_PENDING_AGE_MS) {
                    try {
                        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                        // Initialising without parameters lets the provider pick a fresh IV, which
                        // is read back from cipher.iv after encryption and stored next to the
                        // ciphertext so load can decrypt.
                        cipher.init(Cipher.ENCRYPT_MODE, payload.getOrCreateKey())
                        val json = try {
                            JSONObject()
                                .put("collected_at_ms", collectedAt)
                                .put("context", (acquisition.target as AcquisitionPayload).toJson())
                                .toString()
                        } catch (ex: Exception) {
                            throw IllegalStateException("Unable to encode pending acquisition", ex)
                        }
                        val encryptedData = cipher.doFinal(json.toByteArray(StandardCharsets.UTF_8))
                        val envelopeJson = JSONObject()
                            .put("iv", java.util.Base64.getEncoder().encodeToString(cipher.iv))
                            .put("ciphertext", java.util.Base64.getEncoder().encodeToString(encryptedData))
                            .toString()
                        val prefs = context.applicationContext.getSharedPreferences(PENDING_PREF, Context.MODE_PRIVATE)
                        // commit writes synchronously and reports success, which becomes this
                        // method's result.
                        return prefs.edit().putString(PENDING_KEY, envelopeJson).commit()
                    } catch (ex: Exception) {
                    }
                } else {
                    AcquisitionPayload.clearPending(context)
                }
            }
        }
        return false
    }

    /**
     * Sets kind to 12 and maps the tag sets and flags, in order, onto holder, store, cache,
     * pending and sink.
     */
    constructor(
        winbackTags: HashSet<String>?,
        retentionTags: HashSet<String>?,
        userType: String?,
        excludeWinback: Boolean?,
        excludeRetention: Boolean?,
        list: ArrayList<Any?>?,
    ) {
        kind = 12
        holder = winbackTags
        store = retentionTags
        cache = userType
        pending = excludeWinback
        sink = excludeRetention
    }

    /**
     * Kind 8 builds the payload, two reporters, a RecordHolder and an install-context resolver.
     * Any other kind builds the latch-and-atomics layout that completeWith expects.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            8 -> {
                holder = AcquisitionPayload()
                store = AttributionReporter()
                cache = RecordHolder(11, false)
                pending = InstallContextResolver()
                sink = AttributionReporter()
            }
            else -> {
                store = AtomicBoolean(false)
                cache = AtomicLong(Long.MAX_VALUE)
                pending = AtomicReference("TUN_HTTP_FAILED")
                sink = AtomicReference("")
                // The count of 2 means waiters are released only after two completeWith calls.
                holder = CountDownLatch(2)
            }
        }
    }
}
