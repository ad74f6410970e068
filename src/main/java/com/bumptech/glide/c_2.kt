/*
 * Groups unrelated static helpers into one companion. A filters JSON entries for one scope down to
 * keys whose expiry falls in a short window. F, G and H build Play Store view intents. D, E, b, i
 * and v normalise or check strings, URLs and numbers. n turns a HomeOfferUiModel into an analytics
 * Bundle, trimming fields through b and sending it through m. q chooses a fallback host from the
 * mutable field a through o. r and u classify header names and map blend-mode codes. None of the
 * helpers need to be called in any order.
 */
package com.bumptech.glide

import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import app.callbacks.VpnAnalytics
import com.google.common.base.Preconditions
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.fenrivel.haloswan.SwanApplication
import com.fenrivel.haloswan.ui.homeoffer.HomeOfferUiModel
import java.io.IOException
import java.io.StringReader
import java.util.function.BiFunction
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import app.network.MaxLongMerger

abstract class c_2 {
    companion object {
        @JvmField
        var a: String = "http://service.example"

        @JvmField
        val b: String = "http://config.example"

        // Keeps, per key, the latest expiry of the scope's entries that end within the next three minutes.
        @JvmStatic
        fun A(now: Long, scope: String?, entries: List<*>?): LinkedHashMap<String, Long> {
            // Stays empty when entries is null or when every entry is rejected.
            val result = LinkedHashMap<String, Long>()
            if (entries != null) {
                for (entry in entries) {
                    // The cast sits outside the try, so only parse and field errors further down
                    // are swallowed.
                    val json = entry as String?
                    if (json != null && json.isNotEmpty() && json.length <= 131072) {
                        try {
                            val reader = JsonReader(StringReader(json))
                            // Strict mode rejects lenient syntax such as unquoted names and
                            // comments.
                            reader.strictness = Strictness.STRICT
                            val root = JsonParser.parseReader(reader)
                            // Trailing data after the first JSON value rejects the whole entry, so
                            // each entry must hold exactly one value.
                            if (reader.peek() != JsonToken.END_DOCUMENT) {
                                continue
                            }
                            // Any value that is not an array, or an array of more than 32
                            // elements, is ignored silently.
                            if (root is JsonArray && root.size() <= 32) {
                                // Collects per entry first and folds into result only after the
                                // loop. If any element fails on a missing field or a non-object,
                                // the exception drops the entry's whole contribution.
                                val latest = LinkedHashMap<String, Long>()
                                val elements = root
                                val size = elements.size()
                                var index = 0
                                while (index < size) {
                                    val element = elements[index]
                                    index++
                                    val item = element.asJsonObject
                                    val key = item.get("key").asString
                                    val until = item.get("until").asLong
                                    // With now = 1000, an until of 181000 passes (difference
                                    // 180000), while 181001, or any until ≤ 1000, is skipped. The
                                    // scope must match exactly and case-sensitively.
                                    if (scope == item.get("scope").asString && key.isNotEmpty() && key.length <= 2048 && until > now
                                        && until - now <= 180000L
                                    ) {
                                        // A key repeated within one entry is combined by
                                        // MaxLongMerger instead of being overwritten.
                                        latest.merge(key, until, MaxLongMerger() as BiFunction<Long, Long, Long>)
                                    }
                                }
                                // Keys seen in several entries are combined across entries with
                                // the same merger.
                                latest.forEach { (key, until) -> result.merge(key, until, MaxLongMerger() as BiFunction<Long, Long, Long>) }
                            }
                        } catch (e: RuntimeException) {
                            // Malformed entries are skipped.
                        } catch (e: IOException) {
                            // Malformed entries are skipped.
                        }
                    }
                }
            }
            return result
        }

        @JvmStatic
        fun D(value: String?, other: String?): Boolean {
            // Only other is trimmed and only when it is non-empty. Whenever other is non-empty,
            // value must be non-null.
            return v(other) && value!!.equals(other!!.trim { it <= ' ' }, ignoreCase = true)
        }

        @JvmStatic
        fun E(raw: String): String {
            var parsed: HttpUrl? = null
            try {
                // toHttpUrl throws for unparseable input or for schemes other than http and https.
                parsed = raw.toHttpUrl()
            } catch (e: IllegalArgumentException) {
                // Reported below as an invalid URL.
            }
            if (parsed == null) {
                throw IllegalArgumentException("Invalid API URL")
            }
            val httpsBuilder: HttpUrl.Builder = parsed.newBuilder()
            httpsBuilder.scheme("https")
            return httpsBuilder.build().toString()
        }

        @JvmStatic
        fun F(pkg: String?, referrer: String?, params: Map<*, *>?): Intent {
            // id and referrer always come first.
            val builder: Uri.Builder = Uri.Builder().scheme("https").authority("play.google.com").path("store/apps/details")
                .appendQueryParameter("id", pkg).appendQueryParameter("referrer", referrer)
            if (params != null) {
                for (entry in params.entries) {
                    val key = entry.key as String
                    // Skips id and referrer so those parameters are not added twice. Every key
                    // must be a String, or the cast throws.
                    if (key != "id" && key != "referrer") {
                        builder.appendQueryParameter(key, entry.value as String?)
                    }
                }
            }
            val intent = Intent("android.intent.action.VIEW", builder.build())
            // Restricts the intent to the Play Store app package.
            intent.setPackage("com.android.vending")
            return intent
        }

        @JvmStatic
        fun G(storeId: String?, channel: String?, packageName: String?, queries: Map<*, *>?): Intent {
            // Uses the "d" URI from H rather than the details page built by F, and adds the
            // overlay extras.
            val intent = Intent("android.intent.action.VIEW", H(storeId, channel, queries))
            intent.setPackage("com.android.vending")
            intent.putExtra("overlay", true)
            intent.putExtra("callerId", packageName)
            intent.putExtra("hsdp_caller_source", "hpoa")
            return intent
        }

        @JvmStatic
        fun H(storeId: String?, channel: String?, queries: Map<*, *>?): Uri {
            val builder: Uri.Builder = Uri.Builder().scheme("https").authority("play.google.com").path("d")
                .appendQueryParameter("id", storeId).appendQueryParameter("referrer", channel)
            if (queries != null) {
                for (entry in queries.entries) {
                    val key = entry.key as String
                    if (key != "id" && key != "referrer") {
                        builder.appendQueryParameter(key, entry.value as String?)
                    }
                }
            }
            return builder.build()
        }

        @JvmStatic
        fun b(value: String?): String {
            if (value == null) {
                return ""
            } else {
                // Trims every character at or below a space, control characters included. The
                // result is capped at 80 characters, so a 100-character input keeps its first 80.
                val trimmed: String = value.trim { it <= ' ' }
                if (trimmed.length <= 80) {
                    return trimmed
                }

                return trimmed.substring(0, 80)
            }
        }

        @JvmStatic
        fun h(value: Long, name: String?) {
            // Zero passes; only negative values throw.
            if (value < 0L) {
                throw IllegalArgumentException("$name ($value) must be >= 0")
            }
        }

        @JvmStatic
        fun i(value: Long): Char {
            // 65 gives 'A'. 65536 wraps to code 0, and -1 becomes 65535, so the check below
            // rejects both.
            val result: Char = value.toInt().toChar()
            Preconditions.checkArgument(result.code.toLong() == value, "Out of range: %s", value)
            return result
        }

        @JvmStatic
        fun m(params: Bundle, eventName: String?) {
            val context = SwanApplication.appContext
            // Nothing is logged before the application context exists.
            if (context != null) {
                try {
                    VpnAnalytics.logEventRaw(params, eventName)
                } catch (e: Throwable) {
                    // Analytics failures are ignored.
                }
            }
        }

        @JvmStatic
        fun n(eventName: String?, model: HomeOfferUiModel, reason: String?) {
            val params = Bundle()
            params.putString("user_type", b(model.userType))
            params.putString("offer_tag", b(model.primaryLabel))
            // stage is always sent as an empty string, and debug_mock always as 0.
            params.putString("stage", "")
            params.putString("reason", b(reason))
            params.putString("subscription_kind", b(model.subscriptionKind))
            params.putString("episode_key", b(model.episodeId))
            params.putString("promotion_id", b(model.secondaryLabel))
            params.putString("storefront", "google_play")
            params.putString("play_product_id", b(model.headline))
            params.putString("play_base_plan_id", b(model.message))
            params.putString("play_offer_id", b(model.detail))
            val showIndex: Int = model.displayLimit
            val metricRole: String
            // displayLimit values of 1 or less report conversion; anything higher reports recovery.
            if (showIndex <= 1) {
                metricRole = "conversion"
            } else {
                metricRole = "recovery"
            }

            params.putString("metric_role", metricRole)
            params.putString("display_type", b(model.displayType))
            // show_index carries the same displayLimit that picked metric_role.
            params.putLong("show_index", showIndex.toLong())
            params.putLong("debug_mock", 0L)
            m(params, eventName)
        }

        @JvmStatic
        fun o(): String {
            // The result is unused; the call runs only for its side effect on SwanApplication.
            SwanApplication.getInstance()
            return a
        }

        @JvmStatic
        fun q(requestHost: String?): String? {
            var fallback = "http://203.0.113.10"
            // A request to the fixed literal host falls back to o(); any other host falls back to
            // that literal.
            if ("http://203.0.113.10".equals(requestHost, ignoreCase = true)) {
                fallback = o()
            }

            // Returns null when the fallback would point back at the requesting host.
            return if (fallback.equals(requestHost, ignoreCase = true)) null else fallback
        }

        @JvmStatic
        fun r(name: String?): Boolean {
            // True unless the name is one of the listed HTTP hop-by-hop headers
            // (case-insensitive). A null name returns true.
            return !"Connection".equals(name, true) && !"Keep-Alive".equals(name, true) && !"Proxy-Authenticate".equals(name, true) && !"Proxy-Authorization".equals(name, true) && !"TE".equals(name, true) && !"Trailers".equals(name, true) && !"Transfer-Encoding".equals(name, true) && !"Upgrade".equals(name, true)
        }

        @JvmStatic
        fun u(mode: Int): PorterDuff.Mode? {
            // Only these six codes map to a mode; every other value returns null.
            return when (mode) {
                3 -> PorterDuff.Mode.SRC_OVER
                5 -> PorterDuff.Mode.SRC_IN
                9 -> PorterDuff.Mode.SRC_ATOP
                14 -> PorterDuff.Mode.MULTIPLY
                15 -> PorterDuff.Mode.SCREEN
                16 -> PorterDuff.Mode.ADD
                else -> null
            }
        }

        @JvmStatic
        fun v(value: String?): Boolean {
            // Whitespace-only strings count as present.
            return value != null && !value.isEmpty()
        }
    }
}
