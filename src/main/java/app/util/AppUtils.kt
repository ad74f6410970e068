/*
 * Static helpers for an Android VPN app hang off the companion object of an abstract class whose
 * own hooks do nothing. They cover subscription and grace-period text, mapping plan ids to tiers
 * and back, gated logging, reflective lookup of the WebView provider factory, cursor column
 * lookup, themed drawable loading, region/transport/protocol gating and range checks. The only
 * shared state is `themeDrawableEnabled`, which `loadDrawable` reads and switches off for the
 * whole process after a `NoClassDefFoundError`. `isProtocolUsable` builds on `isRegionAllowed` and
 * `isTransportAllowed`, and `loadDrawable` delegates to `getThemedDrawable`.
 */
package app.util

import app.ads2.AdBaseView
import app.auth.SubscriptionInfo2
import app.teltetor.VpnManager
import android.content.Context
import android.content.res.Resources
import android.database.Cursor
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.webkit.WebView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import com.fenrivel.haloswan.R
import com.fenrivel.haloswan.pay.TierResolver.Tier
import com.fenrivel.haloswan.ui.model.HaloServer
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.text.DateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import masking.EmailMasker
import settings.RegionSettings

/**
 * Every lifecycle hook is an open no-op, so subclasses override only the ones they need.
 */
abstract class AppUtils {
    open fun onEvent(ad: AdBaseView) {}

    open fun onStart() {}

    open fun onStop() {}

    open fun onPause() {}

    open fun onResume() {}

    companion object {
        @JvmField
        @Volatile
        var themeDrawableEnabled: Boolean = true

        @JvmStatic
        fun buildMembershipText(ctx: Context, subscriptions: List<SubscriptionInfo2>): String {
            // The header string comes first; each of at most three items then adds a masked-owner
            // line and an optional period suffix.
            val sb = StringBuilder(ctx.getString(R.string.subscription_other_account_membership))
            // Items that are not `SubscriptionInfo2` fail the cast with `ClassCastException`.
            EmailMasker.toArrayList(subscriptions).take(3).forEach { item ->
                val sub = item as SubscriptionInfo2
                val owner = EmailMasker.maskEmail(sub.ownerEmail)
                if (owner.isNotEmpty()) {
                    sb.append('\n').append(ctx.getString(R.string.subscription_owner_masked, owner))
                }
                val period = when {
                    // The checks run WEEK, MONTH, YEAR and the first substring hit wins; "monthly"
                    // becomes "MONTHLY" and picks `pay_month`. A null interval becomes "" and
                    // yields 0.
                    sub.planInterval?.uppercase().orEmpty().contains("WEEK")  -> R.string.pay_week
                    sub.planInterval?.uppercase().orEmpty().contains("MONTH") -> R.string.pay_month
                    sub.planInterval?.uppercase().orEmpty().contains("YEAR")  -> R.string.pay_year
                    else -> 0
                }
                // The suffix goes onto whatever line is last, so when the masked owner is empty it
                // attaches to the header or to the previous item's line.
                if (period != 0) sb.append(" · ").append(ctx.getString(period))
            }
            return sb.toString()
        }

        /** One line per subscription in its grace period: until when access is kept, or still syncing. */
        @JvmStatic
        fun formatAlerts(ctx: Context, alerts: List<*>): String = alerts.joinToString("\n") { item ->
            val exp = (item as SubscriptionInfo2).graceExpiresAt
            // `Instant.parse` needs an ISO-8601 instant and throws a `RuntimeException` subtype on
            // anything else; that case, and a null value, both fall through to the syncing text.
            val date = try { if (exp != null) Instant.parse(exp) else null } catch (e: RuntimeException) { null }
            // The date is formatted in the device's default locale and time zone, with a medium
            // date and a short time.
            if (date != null) ctx.getString(R.string.profile_grace_until,
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date.from(date)))
            else ctx.getString(R.string.profile_grace_syncing)
        }

        /** Maps a Tier to its v2 plan id. */
        @JvmStatic
        fun tierToPlanId(tier: Tier): String = when (tier) {
            // Inverse of `parseTier` for the v2 ids. Any other tier gives "", which
            // `isKnownPlanId` rejects.
            Tier.WEEK  -> "one_week_v2"
            Tier.MONTH -> "one_month_v2"
            Tier.YEAR  -> "one_year_v2"
            else       -> ""
        }

        /**
         * Returns the current thread's ID.
         */
        @JvmStatic
        fun currentThreadId(): Long = Thread.currentThread().id

        /*
         * Logging helpers
         */
        @JvmStatic
        fun logDebug(arg: Any?, tagSuffix: String, messagePattern: String) {
            // The tag is always prefixed with "TRuntime.".
            val tag = "TRuntime." + tagSuffix
            if (Log.isLoggable(tag, Log.DEBUG)) {
                // `String.format` runs only when DEBUG is loggable for the tag, so disabled
                // logging skips the formatting cost. The pattern gets exactly one argument.
                Log.d(tag, String.format(messagePattern, arg))
            }
        }

        @JvmStatic
        fun logError(tagSuffix: String, messagePattern: String?, exception: Exception?) {
            val tag = "TRuntime." + tagSuffix
            if (Log.isLoggable(tag, Log.ERROR)) {
                // The pattern is passed as the message without formatting, and the exception may
                // be null.
                Log.e(tag, messagePattern, exception)
            }
        }

        @JvmStatic
        fun objectsEqual(a: Any?, b: Any?): Boolean {
            // Identity is checked first, so two nulls are equal; a null `a` with a non-null `b` is
            // unequal, otherwise `a.equals(b)` decides.
            return a === b || a != null && a.equals(b)
        }

        /** Loads the WebView support-library glue and returns its provider factory handler. */
        @JvmStatic
        @Throws(
            ClassNotFoundException::class,
            IllegalAccessException::class,
            NoSuchMethodException::class,
            InvocationTargetException::class
        )
        /**
         * On P and later the class loader comes from the public API. Earlier releases call the
         * hidden static `getFactory` reflectively and use its result's class loader.
         */
        fun getWebViewProviderFactory(): InvocationHandler {
            val classLoader =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    WebView.getWebViewClassLoader()
                } else {
                    val factory =
                        try {
                            val getFactoryMethod = WebView::class.java.getDeclaredMethod("getFactory")
                            getFactoryMethod.isAccessible = true
                            getFactoryMethod.invoke(null)
                        } catch (e: NoSuchMethodException) {
                            // Reflection failures on this path are rethrown unchecked, so the
                            // declared checked exceptions can come only from the steps below.
                            throw RuntimeException(e)
                        } catch (e: InvocationTargetException) {
                            throw RuntimeException(e)
                        } catch (e: IllegalAccessException) {
                            throw RuntimeException(e)
                        }
                    factory.javaClass.classLoader
                }
            // `false` loads the glue class without running its static initializers; a provider
            // without it raises `ClassNotFoundException`.
            val handlerClazz =
                Class.forName(
                    "org.chromium.support_lib_glue.SupportLibReflectionUtil",
                    false,
                    classLoader
                )
            val createFactoryMethod =
                handlerClazz.getDeclaredMethod(
                        "createWebViewProviderFactory"
                )
            // Static method, hence the null receiver. A result that is not an `InvocationHandler`
            // fails the cast below.
            val invocationHandler = createFactoryMethod.invoke(null)
            return invocationHandler as InvocationHandler
        }

        /**
         * Returns the column index of a column in the cursor, with the constraint that the column must
         * exist, otherwise an IllegalArgumentException is thrown. A backtick-quoted name is tried as
         * well.
         */
        @JvmStatic
        fun getColumnIndexOrThrow(c: Cursor, name: String): Int {
            // The plain name is tried first, then the backtick-quoted form, so "id" is looked up
            // as "id" and then as "`id`".
            var index = c.getColumnIndex(name)
            if (index < 0) {
                val sanitizedName = "`$name`"
                index = c.getColumnIndex(sanitizedName)
                if (index < 0) {
                    index = -1
                }
            }
            if (index >= 0) {
                return index
            }

            // The column names only feed the error message. Failing to read them logs and uses
            // "unknown", so the caller still gets `IllegalArgumentException`.
            val availableColumns =
                try {
                    c.columnNames.joinToString()
                } catch (e: Exception) {
                    Log.d("RoomCursorUtil", "Cannot collect column names for debug purposes", e)
                    "unknown"
                }
            throw IllegalArgumentException(
                "column '$name' does not exist. Available columns: $availableColumns"
            )
        }

        /**
         * Loads a [Drawable] for the given [resId] from [sourceContext], using [targetTheme] when it is
         * given. Falls back to plain resource loading when the themed path is unavailable.
         *
         * @param hostContext The calling [Context].
         * @param sourceContext The [Context] from which the Drawable will be loaded.
         * @param resId The id of the Drawable that will be loaded.
         * @param targetTheme The theme to use when loading the [Drawable]
         */
        @JvmStatic
        fun loadDrawable(
            hostContext: Context,
            sourceContext: Context,
            resId: Int,
            targetTheme: Resources.Theme?,
        ): Drawable? {
            // `NoClassDefFoundError` disables the themed path for good and falls through to plain
            // loading. `IllegalStateException` loads unthemed via `ContextCompat` when the two
            // contexts belong to different packages and is rethrown otherwise. `NotFoundException`
            // falls through to plain loading.
            if (themeDrawableEnabled) {
                try {
                    return getThemedDrawable(sourceContext, resId, targetTheme)
                } catch (e: NoClassDefFoundError) {
                    // Disable the themed path for the remainder of this process.
                    themeDrawableEnabled = false
                } catch (e: IllegalStateException) {
                    if (hostContext.packageName != sourceContext.packageName) {
                        return ContextCompat.getDrawable(sourceContext, resId)
                    }
                    throw e
                } catch (e: Resources.NotFoundException) {
                    // Fall back to plain resource loading below.
                }
            }
            // Uses `targetTheme` when given, otherwise the source context's own theme.
            return sourceContext.resources.getDrawable(
                resId,
                targetTheme ?: sourceContext.theme,
            )
        }

        @JvmStatic
        fun isRegionAllowed(region: String?, allowedStr: String?): Boolean {
            // A null, malformed or IR/AE region is always refused.
            if (region == null) return false
            val reg = region.trim().uppercase(Locale.US)
            if (!reg.matches("[A-Z]{2}".toRegex())) return false
            if ("IR" == reg || "AE" == reg) return false
            // A blank or null list defaults to "RU", and "NONE" refuses everything. For example,
            // region " de " with list "US, de" trims and uppercases both sides to "DE" and
            // matches.
            val allowed = if (allowedStr == null || allowedStr.trim().isEmpty()) "RU" else allowedStr.trim()
            if ("NONE".equals(allowed, ignoreCase = true)) return false
            var hasAnyValid = false
            for (item in allowed.split(",")) {
                val a = item.trim().uppercase(Locale.US)
                // Entries that are not two letters are skipped; "x,1" contains no valid entry at
                // all.
                if (!a.matches("[A-Z]{2}".toRegex())) continue
                hasAnyValid = true
                if (reg == a) return true
            }
            // Reached with no match: true only when the list held no valid code and the region is
            // RU, as with the default list.
            return !hasAnyValid && "RU" == reg
        }

        @JvmStatic
        fun isTransportAllowed(server: HaloServer?, transport: String?): Boolean {
            if (transport == null) return false
            val tp = transport.lowercase(Locale.US)
            // ws and grpc always pass. xhttp fails only for a server whose `rayNet` is "xhttp" and
            // `raySslSecurity` is "reality"; a null server passes. Unknown or null transports
            // fail.
            return when (tp) {
                "ws", "grpc" -> true
                "xhttp" -> server == null || "xhttp" != server.rayNet || "reality" != server.raySslSecurity
                else -> false
            }
        }

        @JvmStatic
        fun isProtocolUsable(server: HaloServer?, transport: String?): Boolean {
            return try {
                // Region and allowed list are read before the argument checks. Runtime or linkage
                // failures there, or anywhere below, yield false.
                val region = VpnManager.getInstance().currentCountry()
                val allowed = RegionSettings.getAllowedRegions()
                if (server == null) return false
                val ip = server.serverIp
                if (ip == null || ip.isEmpty()) return false
                if (transport == null) return false
                if (!isRegionAllowed(region, allowed)) return false
                // Matching is case-insensitive. "xhttp" is usable exactly when
                // `isTransportAllowed` refuses it, i.e. for an xhttp server with reality security.
                when (transport.lowercase(Locale.US)) {
                    "hy2", "hysteria2", "ikev2", "ik2", "reality", "tls" -> true
                    "xhttp" -> !isTransportAllowed(server, "xhttp")
                    else -> false
                }
            } catch (ignored: RuntimeException) {
                false
            } catch (ignored: LinkageError) {
                false
            }
        }

        @JvmStatic
        fun isKnownPlanId(planId: String?): Boolean {
            // Only these six exact, case-sensitive ids count.
            if (TextUtils.isEmpty(planId)) return false
            return "one_week_v2".equals(planId) || "one_month_v2".equals(planId) || "one_year_v2".equals(planId) ||
                "one_month".equals(planId) || "one_year".equals(planId) || "monthly".equals(planId)
        }

        @JvmStatic
        fun parseTier(planId: String?): Tier? {
            if (TextUtils.isEmpty(planId)) return null
            planId!!
            // Substring checks run in WEEK, MONTH, YEAR order and are case-sensitive, so "monthly"
            // gives MONTH while "MONTHLY" matches none of them.
            if (planId.contains("week") || "one_week_v2".equals(planId)) return Tier.WEEK
            if (planId.contains("month") || "one_month_v2".equals(planId) || "one_month".equals(planId) || "monthly".equals(planId)) return Tier.MONTH
            if (planId.contains("year") || "one_year_v2".equals(planId) || "one_year".equals(planId)) return Tier.YEAR
            if (planId.startsWith("subscription_v3:")) {
                val suffix = planId.substring(planId.indexOf(':') + 1)
                if (suffix.endsWith("week")) return Tier.WEEK
                if (suffix.endsWith("month")) return Tier.MONTH
                if (suffix.endsWith("year")) return Tier.YEAR
            }
            return null
        }

        /**
         * Returns null for empty, signed-negative, non-digit or overflowing input; "4294967296"
         * exceeds `UInt` and gives null.
         */
        @JvmStatic
        fun parseUnsignedInt(s: String): UInt? = s.toUIntOrNull()

        @JvmStatic
        fun parseUnsignedLong(s: String): ULong? = s.toULongOrNull()

        @JvmStatic
        fun checkRange(start: Int, end: Int, size: Int) {
            // Bounds are checked before order: (2,5,4) throws `IndexOutOfBoundsException`, (3,1,4)
            // throws `IllegalArgumentException`. `start == end` is an accepted empty range.
            if (start < 0 || end > size) {
                throw IndexOutOfBoundsException("fromIndex: $start, toIndex: $end, size: $size")
            }
            if (start > end) {
                throw IllegalArgumentException("fromIndex: $start > toIndex: $end")
            }
        }

        @JvmStatic
        fun getThemedDrawable(context: Context, resId: Int, theme: Resources.Theme?): Drawable? {
            // With no theme the context is used as is.
            var themedContext = context
            if (theme != null) {
                val wrapper = ContextThemeWrapper(context, theme)
                // The override configuration must be applied before the wrapper's resources are
                // first used; appcompat's wrapper throws `IllegalStateException` otherwise, which
                // `loadDrawable` handles.
                wrapper.applyOverrideConfiguration(theme.resources.configuration)
                themedContext = wrapper
            }
            return ContextCompat.getDrawable(themedContext, resId)
        }
    }
}
