/*
 * Plays one of several roles chosen by its constructor. As an offer gate, it limits how often a
 * home offer is shown, using per-day and per-episode counters in a KeyValueStore and dates in the
 * system time zone. As an OkHttp callback, it handles the first-open report's reply: it records
 * success in MMKV, resends once with a server clock offset, or schedules a retry. As a
 * ResultCallback, it passes server-list results on. The untyped fields obj, context and data are
 * cast differently in each role, so calling a method on a holder built for another role throws
 * ClassCastException.
 */
package app.base

import android.content.Context
import android.text.TextUtils
import app.acquisition2.ResultConsumer
import app.base2.ExceptionLogger
import app.billing.ClockSource
import app.billing.DispatchConsumer
import app.billing2.HomeOffer
import app.billing2.OfferHelper
import app.callbacks.VpnUtils
import app.config.ServerRequestTask
import app.dispatch5.concat2
import app.media.mp4.KeyValueStore
import app.pendinglink.FirstOpenReporter
import app.server.SelectionChangeRunnable
import app.server.ServerListConsumer
import app.teltetor.ResultCallback
import app.teltetor.VpnManager
import app.session.SessionInfo
import com.fenrivel.haloswan.ui.model.HaloServer
import com.tencent.mmkv.MMKV
import offerkey.OfferKey
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import com.fenrivel.haloswan.pay.homeoffer.HomeOfferDisplayPolicy.Group
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.util.HashMap
import java.util.Locale
import java.util.logging.Logger
import org.json.JSONObject

/**
 * `interface` is an off switch in the offer role, permission for a clock-offset resend in the
 * reply role, and the download mode in the server-list role.
 */
class TypedHolder(
    val type: Int,
    var obj: Any?,
    val context: Any?,
    var data: Any?,
    var `interface`: Boolean
) : Callback, ResultCallback {

    /**
     * Offer role: obj is the zone that turns timestamps into local dates, context is the counter
     * store, and the holder starts enabled.
     */
    constructor(d_: OfferHelper) :
            this(
                type = 9,
                obj = ZoneId.systemDefault() ?: throw IllegalArgumentException("store, clock and zoneId are required"),
                context = KeyValueStore(d_, 27),
                data = ClockSource(10),
                `interface` = false
            )

    /**
     * Server-list role: obj is the result callback, context the request task, data the server
     * list.
     */
    constructor(c: ServerRequestTask, e: ArrayList<*>, f: ResultCallback, d: Boolean) :
            this(type = 13, obj = f, context = c, data = e, `interface` = d)

    /**
     * Once disableOnError has run, every call returns false without reading the store. Any
     * RuntimeException in the check, including overflow from addExact, switches the holder off for
     * good.
     */
    @Synchronized
    fun canPresent(s: String?, s1: String?, s2: String?, policy: OfferKey): Boolean {
        if (this.`interface`) {
            return false
        } else
            try {
                return this.isEligible(s, s1, s2, policy, System.currentTimeMillis())
            } catch (e: RuntimeException) {
                disableOnError(e)
                return false
            }
    }

    /**
     * The time is a parameter, so any instant can be tested. s keys the daily counters, and s, s1
     * and s2 together key the episode counters.
     */
    fun isEligible(s: String?, s1: String?, s2: String?, policy: OfferKey, l: Long): Boolean {
        val store = this.context as KeyValueStore

        if (!HomeOffer.isNotBlank(s) || !HomeOffer.isNotBlank(s1) || !HomeOffer.isNotBlank(s2)) {
            return false
        }
        else{
            val c1 = policy.frequency
            val d = policy.dailyLimit
            val e = policy.cooldownHours
            val g1 = policy.group
            if (g1 == null || d <= 0 || !HomeOffer.isNotBlank(c1)) {
                return false
            }

            // Today's ungrouped and group counters are added, so 2 + 1 against a limit of 3 blocks
            // the offer.
            if (Math.addExact(
                    store.getLong(dailyKey(l, s!!), 0L),
                    store.getLong(dailyKey(l, s) + "." + g1, 0L)
                ) >= d
            ) {
                return false
            } else {
                // On first use this may merge the episode's ungrouped counters into the group
                // keys, so the count read next belongs to the group.
                val s3 = episodeGroupKey(s, s1!!, s2!!, g1)
                val l1 = store.getLong("$s3.count", 0L)
                val f = policy.maxCount
                // A null maxCount means no cap, and a cap of zero or less always blocks.
                val intValue = f ?: Int.MAX_VALUE

                if (intValue <= 0 ||l1 >= intValue) {
                    return false
                }
                else{
                    val s4 = c1.trim { it <= ' ' }.uppercase(Locale.US)
                    // -1 means no dismissal, but a stored 0 counts as one. With COOLDOWN and e =
                    // 24, a dismissal 10 hours ago blocks, because 36,000,000 ms is under
                    // 86,400,000 ms.
                    val l3 = store.getLong("$s3.dismissed_ms", -1L)
                    // a recorded dismissal blocks the offer according to the frequency mode
                    if (l3 >= 0L && ("ONCE_PER_EPISODE" == s4 || "DAILY" == s4 && dailyKey(
                            l,
                            s
                        ) == dailyKey(l3, s) || "COOLDOWN" == s4 && l - l3 < e * 3600000L)
                    ) {
                        return false
                    }
                    // Modes other than these three never show the offer.
                    when(s4){
                        "DAILY" -> {
                            return true
                        }
                        "COOLDOWN" -> {
                            if (e <= 0 || l1 == 0L) {
                                return true
                            }
                            else{
                                // A positive count with no last-shown time blocks the offer. With
                                // e = 6, at least 21,600,000 ms must have passed since the last
                                // showing.
                                val l4 = store.getLong("$s3.last_shown_ms", 0L)
                                if (l4 > 0L && l - l4 >= e * 3600000L) return true else return false
                            }

                        }
                        "ONCE_PER_EPISODE" -> {
                            if (l1 != 0L) return false else return true
                        }
                        else -> return false
                    }
                }
            }
        }
    }

    fun dailyKey(l: Long, s: String): String {
        // The date is taken in the stored zone, so daily counters reset at local midnight, not
        // after 24 hours.
        val localDate = Instant.ofEpochMilli(l).atZone(this.obj as ZoneId).toLocalDate()
        return "home_offer.daily." + sha256Hex(s) + "." + localDate
    }

    fun episodeGroupKey(s: String, s1: String, s2: String, group: Group): String {
        // The three values are joined with '|' and hashed, so the key length stays fixed.
        val s3 = "home_offer.episode." + sha256Hex(s + "|" + s1 + "|" + s2)
        val s4 = "$s3.$group"
        val store = this.context as KeyValueStore
        // Runs only until the marker is written. The older ungrouped count and last-shown time are
        // merged into this group by taking the larger of each. The marker stores ordinal + 1, so
        // it is non-zero even for the first group. After that, no other group of the episode
        // imports these values.
        if (store.getLong( "$s3.imported_group", 0L) == 0L) {
            val map = HashMap<String, Long>()
            map[concat2(s4 , ".count")] =
                Math.max(store.getLong("$s4.count", 0L), store.getLong("$s3.count", 0L))
            map["$s4.last_shown_ms"] =
                Math.max(store.getLong("$s4.last_shown_ms", 0L), store.getLong("$s3.last_shown_ms", 0L))
            map["$s3.imported_group"] = group.ordinal + 1L
            store.putAll(map)
        }
        return s4
    }

    /**
     * Clears the shared in-progress flag and has the reporter in obj schedule a retry.
     */
    override fun onFailure(call: Call, e: IOException) {
        e.message
        ExceptionLogger.DEFAULT_LEVEL
        FirstOpenReporter.sendInProgress.set(false)
        (obj as FirstOpenReporter).scheduleRetry(context as Context)
    }

    override fun onResponse(call: Call, response: Response) {
        val context = context as Context
        var data = data as String
        val obj = obj as FirstOpenReporter
        // set once the request is resent with a clock offset; the in-progress flag then stays set
        var scheduleRetry = false
        try {
            val h = response.body
            val httpCode = response.code
            var responseBody: JSONObject? = null
            var line: String
            // An empty or non-JSON body leaves responseBody null, which counts as failure.
            line =
                if (h != null) h.string()
                else ""
            if (!TextUtils.isEmpty(line)) {
                try {
                    responseBody = JSONObject(line)
                } catch (e : Exception) {
                    responseBody = null
                }
            }
            // Success needs a 2xx status and an ok field that is the boolean true. The string
            // "true" fails.
            val success = response.isSuccessful && responseBody != null && true == responseBody.opt("ok")
            if (success) {
                val mmkv = MMKV.defaultMMKV()
                mmkv.encode("halopay_first_open_sent_54ad0a78-f924-4784-b445-b71b222aa8b5_verified_device_v2", data)
                mmkv.encode("halopay_first_open_sent_54ad0a78-f924-4784-b445-b71b222aa8b5", true)
                FirstOpenReporter.attemptCount.set(0)
                val s = if (data.length > 8) data.substring(0, 8) else data
                ExceptionLogger.DEFAULT_LEVEL
            } else {
                var retryMs: Long? = null
                // The offset resend is tried only when `interface` is set, the status is 401 and
                // the reason is ts_out_of_window.
                if (httpCode == 401 && `interface` && responseBody != null && "ts_out_of_window" == responseBody.optString("reason")) {
                    val serverTimeMs = response.headers.get("X-Halopay-Server-Time-Ms")
                    var serverTimeMsLong: Long? = null
                    if (!TextUtils.isEmpty(serverTimeMs)) {
                        try {
                            serverTimeMsLong = serverTimeMs!!.toLong()
                        } catch (e : NumberFormatException) {
                            serverTimeMsLong = null
                        }
                    }
                    if (serverTimeMsLong != null) {
                        // Server time minus local time: 1,000,500 against 1,000,000 gives an
                        // offset of 500. An unparsable header skips the resend.
                        val corrected = serverTimeMsLong - System.currentTimeMillis()
                        ExceptionLogger.DEFAULT_LEVEL
                        retryMs = corrected
                    } else {
                        ExceptionLogger.DEFAULT_LEVEL
                    }
                } else {
                    ExceptionLogger.DEFAULT_LEVEL
                }
                // Returning early with scheduleRetry set leaves the in-progress flag set for the
                // resend, which passes false as its last argument.
                if (retryMs != null) {
                    scheduleRetry = true
                    obj.sendWithOffset(context, data, retryMs, false)
                    return
                }
                // Other failures are retried only for a 2xx without ok, 408, 425, 429 or 5xx. Any
                // other 4xx gives up.
                if (!success && (httpCode in 200..299 || httpCode == 408 || httpCode == 425 || httpCode == 429 || httpCode >= 500)) {
                    obj.scheduleRetry(context)
                }
            }
        } catch (e : Throwable) {
            e.message
            ExceptionLogger.DEFAULT_LEVEL
            obj.scheduleRetry(context)
        } finally {
            // The reply is closed on every path, including the early return.
            response.close()
            if (!scheduleRetry) {
                FirstOpenReporter.sendInProgress.set(false)
            }
        }
    }

    fun disableOnError(e: RuntimeException) {
        this.`interface` = true
        Logger.getLogger("HomeOfferFrequency")
            .warning("Frequency storage unavailable; presentation disabled: " + e.javaClass.simpleName)
    }

    companion object {
        /**
         * Returns the first 16 digest bytes as 32 lowercase hex digits. If hashing fails, it
         * returns the hex of hashCode instead.
         */
        fun sha256Hex(s: String) = try {
                val digest = MessageDigest.getInstance("SHA-256")
                val bytes = digest.digest(s.toByteArray(StandardCharsets.UTF_8))
                val sb = StringBuilder(32)

                for (i in 0..15) {
                    val format =  String.format(Locale.US, "%02x", bytes[i])
                    sb.append(format)
                }
                sb.toString()
            } catch (e : Exception) {
                Integer.toHexString(s.hashCode())
            }
    }

    /**
     * Only type 12 forwards failures, to the callback in context.
     */
    override fun onFailure2(s: String) {
        when (this.type) {
            12 -> {
                val c = this.context as ResultCallback?
                if (c != null) {
                    c.onFailure2(s)
                }
            }
            else -> {}
        }
    }

    /**
     * Type 12 forwards the list to context, then starts a request on the task in obj. Any other
     * type ignores the list and fetches the stored servers again, and only while the task is
     * current.
     */
    override fun onSuccess(list: List<*>) {
        when(this.type) {
            12 -> {
                val success = this.context as ResultCallback?
                if (success != null) {
                    success.onSuccess(list)
                }
                val s1 = this.obj as ServerRequestTask
                s1.startRequest(
                    this.data as VpnManager,
                    3,
                    1,
                    false,
                    this.`interface`,
                    null
                )
            }
            else -> {
                val serverRequestTask = this.context as ServerRequestTask
                @Suppress("UNCHECKED_CAST")
                val code = this.data as ArrayList<HaloServer>

                val listener = DispatchConsumer(3)
                val downloadMode = this.`interface`
                val callback = this.obj as ResultCallback

                val serverListConsumer = ServerListConsumer(serverRequestTask, code, callback, downloadMode)
                val runnable = SelectionChangeRunnable(callback, 0)
                if(serverRequestTask.isCurrent()) {
                    val sessionInfo = ((serverRequestTask.source as SessionInfo))

                    val consumer = ResultConsumer(serverRequestTask,listener,runnable,serverListConsumer,1)
                    VpnUtils.fetchServerList(code, sessionInfo, consumer)
                }
                return
            }
        }
    }

}
