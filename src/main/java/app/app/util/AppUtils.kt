package app.util

import account.SubscriptionInfo
import app.ads2.AdBaseView
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.Resources
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.webkit.WebView
import androidx.media3.common.ParserException
import com.fenrivel.haloswan.R
import com.fenrivel.haloswan.pay.TierResolver.Tier
import com.fenrivel.haloswan.ui.model.HaloServer
import content.ContextDrawables
import debug.ViewNames
import drawables.DrawableLoader
import exif.ExifReader
import headers.HeaderChecks
import java.io.ByteArrayInputStream
import java.io.IOException
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.util.Locale
import masking.EmailMasker
import net.ProbeResult
import region.RegionDetector
import reveal.RevealEvaluator
import reveal.RevealProperty
import reveal.RevealState
import reveal.RevealWidget
import settings.RegionSettings
import theme.ThemedContext

abstract class AppUtils {
    abstract fun findViewById(id: Int): View
    abstract fun setMessage(message: String)

    open fun onEvent(ad: AdBaseView) {}

    open fun onStart() {}

    open fun onStop() {}

    open fun onPause() {}

    open fun onResume() {}

    abstract fun isReady(): Boolean

    abstract fun setAnimatedValue(target: Any, percent: Float)

    abstract fun getMarginOffset(view: View, margin: ViewGroup.MarginLayoutParams): Int

    abstract fun getAnimatedValue(target: Any): Float

    abstract fun getCount(): Int

    abstract fun animateView(view: View, value: Int): ViewPropertyAnimator

    companion object {
        @JvmField
        @Volatile
        var themeDrawableEnabled: Boolean = true

        @JvmStatic
        fun buildMembershipText(ctx: Context, subscriptions: List<SubscriptionInfo>): String {
            val sb = StringBuilder(ctx.getString(R.string.subscription_other_account_membership))
            // At most the first three subscriptions are listed.
            EmailMasker.toArrayList(subscriptions).take(3).forEach { item ->
                val sub = item as SubscriptionInfo
                val owner = EmailMasker.maskEmail(sub.ownerEmail)
                // The owner line appears only when the masked email is non-empty. Otherwise the
                // period joins the previous line.
                if (owner.isNotEmpty()) {
                    sb.append('\n').append(ctx.getString(R.string.subscription_owner_masked, owner))
                }
                val period = when {
                    // Matching ignores case and checks WEEK, MONTH, then YEAR. A null or unmatched
                    // interval adds no period.
                    sub.planInterval?.uppercase().orEmpty().contains("WEEK")  -> R.string.pay_week
                    sub.planInterval?.uppercase().orEmpty().contains("MONTH") -> R.string.pay_month
                    sub.planInterval?.uppercase().orEmpty().contains("YEAR")  -> R.string.pay_year
                    else -> 0
                }
                if (period != 0) sb.append(" · ").append(ctx.getString(period))
            }
            return sb.toString()
        }

        /** Maps a Tier to its v2 plan id. */
        @JvmStatic
        fun tierToPlanId(tier: Tier): String = when (tier) {
            Tier.WEEK  -> "one_week_v2"
            Tier.MONTH -> "one_month_v2"
            Tier.YEAR  -> "one_year_v2"
            else       -> ""
        }

        // Calls the view's `set<AttrName>` setter reflectively, converting the value to the
        // attribute's type (by ordinal: int, float, color, color drawable, string, boolean, dimension).
        @JvmStatic
        fun applyViewProperty(
            attr: androidx.constraintlayout.widget.a_2,
            view: View,
            value: FloatArray,
        ) {
            val clazz: Class<*> = view.javaClass
            val methodName = "set" + attr.b
            try {
                when (attr.c.ordinal) {
                    0 -> clazz.getMethod(methodName, Int::class.javaPrimitiveType!!)
                        .invoke(view, value[0].toInt())
                    1 -> clazz.getMethod(methodName, Float::class.javaPrimitiveType!!)
                        .invoke(view, value[0])
                    2 -> {
                        // Colour channels are gamma-encoded with exponent 1/2.2, but alpha is
                        // scaled linearly. For example, 0.5 becomes about 0.73, which packs as
                        // 186. Ordinals 2 and 3 need four values in the array.
                        val r = clampByte((Math.pow(value[0].toDouble(), 1.0 / 2.2).toFloat() * 255f).toInt())
                        val g = clampByte((Math.pow(value[1].toDouble(), 1.0 / 2.2).toFloat() * 255f).toInt())
                        val b = clampByte((Math.pow(value[2].toDouble(), 1.0 / 2.2).toFloat() * 255f).toInt())
                        val a = clampByte((value[3] * 255f).toInt())
                        clazz.getMethod(methodName, Int::class.javaPrimitiveType!!).invoke(
                            view,
                            (a shl 24) or (r shl 16) or (g shl 8) or b,
                        )
                    }
                    3 -> {
                        val r = clampByte((Math.pow(value[0].toDouble(), 1.0 / 2.2).toFloat() * 255f).toInt())
                        val g = clampByte((Math.pow(value[1].toDouble(), 1.0 / 2.2).toFloat() * 255f).toInt())
                        val b = clampByte((Math.pow(value[2].toDouble(), 1.0 / 2.2).toFloat() * 255f).toInt())
                        val a = clampByte((value[3] * 255f).toInt())
                        val color = (a shl 24) or (r shl 16) or (g shl 8) or b
                        clazz.getMethod(methodName, Drawable::class.java).invoke(
                            view,
                            ColorDrawable().apply { this.color = color },
                        )
                    }
                    // Ordinal 4 always throws, and the exception is not caught below. Ordinals
                    // outside 0..6 do nothing.
                    4 -> throw RuntimeException("unable to interpolate strings ${attr.b}")
                    5 -> clazz.getMethod(methodName, Boolean::class.javaPrimitiveType!!)
                        .invoke(view, value[0] > 0.5f)
                    6 -> clazz.getMethod(methodName, Float::class.javaPrimitiveType!!)
                        .invoke(view, value[0])
                }
            } catch (e: NoSuchMethodException) {
                Log.e("CustomSupport", "No method $methodName on View \"${ViewNames.nameOf(view)}\"", e)
            } catch (e: IllegalAccessException) {
                Log.e("CustomSupport", "Cannot access method $methodName on View \"${ViewNames.nameOf(view)}\"", e)
            } catch (e: InvocationTargetException) {
                Log.e("CustomSupport", "Cannot invoke method $methodName on View \"${ViewNames.nameOf(view)}\"", e)
            }
        }

        @JvmStatic
        fun createRevealAnimator(circularRevealWidget: RevealWidget, x: Float, y: Float, endRadius: Float): AnimatorSet {
            val revealAnimator: Animator = ObjectAnimator.ofObject(
                circularRevealWidget,
                RevealProperty.CIRCULAR_REVEAL,
                RevealEvaluator.CIRCULAR_REVEAL,
                RevealState(x, y, endRadius),
            )
            // The start radius is the widget's current reveal radius. Both animators play together
            // so the widget's reveal state and the platform clip stay in step.
            val revealCircle = circularRevealWidget.getRevealInfo()
                ?: throw IllegalStateException("Caller must set a non-null RevealInfo before calling this.")
            val revealRadius = revealCircle.radius
            val animator = ViewAnimationUtils.createCircularReveal(circularRevealWidget as View, x.toInt(), y.toInt(), revealRadius, endRadius)
            val animatorSet = AnimatorSet()
            animatorSet.playTogether(revealAnimator, animator)
            return animatorSet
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
            val tag = "TRuntime." + tagSuffix
            // The message is formatted only when the tag is loggable, so disabled tags cost no
            // formatting.
            if (Log.isLoggable(tag, Log.DEBUG)) {
                Log.d(tag, String.format(messagePattern, arg))
            }
        }

        // Decodes the image bytes and rotates the bitmap according to its EXIF orientation.
        @JvmStatic
        @Throws(IOException::class)
        fun decodeRotatedBitmap(scaledBitmapByteCount: Int, scaledBitmapByteArray: ByteArray): Bitmap {
            // Only the first scaledBitmapByteCount bytes are decoded, while EXIF is read from the
            // whole array. A failed decode throws, so null is never returned.
            val bitmap = BitmapFactory.decodeByteArray(scaledBitmapByteArray, 0, scaledBitmapByteCount)
                ?: throw ParserException.a(IllegalStateException(), "Could not decode image data")
            val exif = ByteArrayInputStream(scaledBitmapByteArray).use {
                ExifReader(it)
            }
            // EXIF orientation values: 6 and 7 turn by 90, 3 and 4 by 180, 5 and 8 by 270 degrees.
            val rotation: Int = when (exif.getOrientation()) {
                6, 7 -> 90
                3, 4 -> 180
                5, 8 -> 270
                else -> 0
            }
            // Orientation 1, or any unlisted value, returns the decoded bitmap without a new
            // allocation.
            return if (rotation != 0) {
                val rotationMatrix = Matrix().apply { postRotate(rotation.toFloat()) }
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, rotationMatrix, false)
            } else {
                bitmap
            }
        }

        @JvmStatic
        fun logError(tagSuffix: String, messagePattern: String?, exception: Exception?) {
            val tag = "TRuntime." + tagSuffix
            if (Log.isLoggable(tag, Log.ERROR)) {
                Log.e(tag, messagePattern, exception)
            }
        }

        @JvmStatic
        fun objectsEqual(a: Any?, b: Any?): Boolean {
            // Two nulls compare equal by identity. Null against non-null is false.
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
        fun getWebViewProviderFactory(): InvocationHandler {
            val classLoader =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // From P onward the class loader comes from public API. Before P it comes from
                    // the class of the hidden factory returned by getFactory.
                    WebView.getWebViewClassLoader()
                } else {
                    val factory =
                        try {
                            val getFactoryMethod = WebView::class.java.getDeclaredMethod("getFactory")
                            getFactoryMethod.isAccessible = true
                            getFactoryMethod.invoke(null)
                        } catch (e: NoSuchMethodException) {
                            // Reflection failures before P are wrapped as unchecked. Failures
                            // after this point propagate as the declared exceptions.
                            throw RuntimeException(e)
                        } catch (e: InvocationTargetException) {
                            throw RuntimeException(e)
                        } catch (e: IllegalAccessException) {
                            throw RuntimeException(e)
                        }
                    factory.javaClass.classLoader
                }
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
            var index = c.getColumnIndex(name)
            if (index < 0) {
                // Falls back to the backtick-quoted form for cursors whose column names keep the
                // quoting.
                val sanitizedName = "`$name`"
                index = c.getColumnIndex(sanitizedName)
                if (index < 0) {
                    index = -1
                }
            }
            if (index >= 0) {
                return index
            }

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
            if (themeDrawableEnabled) {
                try {
                    return getThemedDrawable(sourceContext, resId, targetTheme)
                } catch (e: NoClassDefFoundError) {
                    // Disable the themed path for the remainder of this process.
                    themeDrawableEnabled = false
                } catch (e: IllegalStateException) {
                    // Only a drawable from another package gets this fallback. The same package
                    // rethrows.
                    if (hostContext.packageName != sourceContext.packageName) {
                        return ContextDrawables.getDrawable(sourceContext, resId)
                    }
                    throw e
                } catch (e: Resources.NotFoundException) {
                    // Fall back to plain resource loading below.
                }
            }
            // If the themed path threw NotFoundException, this lookup can throw it again. With no
            // target theme, the source context's theme is used.
            return sourceContext.resources.getDrawable(
                resId,
                targetTheme ?: sourceContext.theme,
            )
        }

        @JvmStatic
        fun isRegionAllowed(region: String?, allowedStr: String?): Boolean {
            if (region == null) return false
            val reg = region.trim().uppercase(Locale.US)
            if (!reg.matches("[A-Z]{2}".toRegex())) return false
            // IR and AE are refused before the allowed list is read, so no list can permit them.
            if ("IR" == reg || "AE" == reg) return false
            val allowed = if (allowedStr == null || allowedStr.trim().isEmpty()) "RU" else allowedStr.trim()
            // "NONE" in any case refuses every region.
            if ("NONE".equals(allowed, ignoreCase = true)) return false
            var hasAnyValid = false
            for (item in allowed.split(",")) {
                val a = item.trim().uppercase(Locale.US)
                if (!a.matches("[A-Z]{2}".toRegex())) continue
                hasAnyValid = true
                if (reg == a) return true
            }
            // An allowed list with no two-letter entry, such as "1, xyz", permits only RU. A null
            // or blank list also reduces to "RU".
            return !hasAnyValid && "RU" == reg
        }

        @JvmStatic
        fun isTransportAllowed(server: HaloServer?, transport: String?): Boolean {
            if (transport == null) return false
            val tp = transport.lowercase(Locale.US)
            return when (tp) {
                "ws", "grpc" -> true
                "xhttp" -> server == null || "xhttp" != server.rayNet || "reality" != server.raySslSecurity
                else -> false
            }
        }

        @JvmStatic
        fun isProtocolUsable(server: HaloServer?, transport: String?): Boolean {
            return try {
                // Region lookup runs inside the try before the null checks, so its
                // RuntimeException or LinkageError makes the result false.
                val region = RegionDetector.getInstance().getCountryCode()
                val allowed = RegionSettings.getAllowedRegions()
                if (server == null) return false
                val ip = server.serverIp
                if (ip == null || ip.isEmpty()) return false
                if (transport == null) return false
                if (!isRegionAllowed(region, allowed)) return false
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
            if (TextUtils.isEmpty(planId)) return false
            // Only exact ids match here, unlike parseTier, which also accepts substrings.
            return "one_week_v2".equals(planId) || "one_month_v2".equals(planId) || "one_year_v2".equals(planId) ||
                "one_month".equals(planId) || "one_year".equals(planId) || "monthly".equals(planId)
        }

        @JvmStatic
        fun parseTier(planId: String?): Tier? {
            if (TextUtils.isEmpty(planId)) return null
            planId!!
            // The substring checks run week, then month, then year. An id containing both "week"
            // and "year" maps to WEEK, and "monthly" maps to MONTH.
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

        @JvmStatic
        fun parseUnsignedInt(s: String): UInt? = s.toUIntOrNull()

        @JvmStatic
        fun parseUnsignedLong(s: String): ULong? = s.toULongOrNull()

        @JvmStatic
        fun checkRange(start: Int, end: Int, size: Int) {
            // Bounds are checked before order, so (3, 12, 10) gives IndexOutOfBounds and (5, 3,
            // 10) gives IllegalArgument. Equal start and end is a valid empty range.
            if (start < 0 || end > size) {
                throw IndexOutOfBoundsException("fromIndex: $start, toIndex: $end, size: $size")
            }
            if (start > end) {
                throw IllegalArgumentException("fromIndex: $start > toIndex: $end")
            }
        }

        // Branch-free clamp of the value to 0..255.
        @JvmStatic
        fun clampByte(value: Int): Int {
            // Worked values: -5 gives 0, 100 stays 100, 300 gives 255. The first mask zeroes
            // negatives and the second keeps only results that stay below 255 after the shift.
            val low = (value and (value shr 31).inv()) - 255
            return (low and (low shr 31)) + 255
        }

        @JvmStatic
        fun getThemedDrawable(context: Context, resId: Int, theme: Resources.Theme?): Drawable? {
            var themedContext = context
            // A null theme loads through the given context unchanged.
            if (theme != null) {
                val wrapper = ThemedContext(context)
                wrapper.overrideTheme = theme
                // The wrapper takes the theme's resource configuration, so qualifiers match that
                // theme rather than the caller's context.
                wrapper.applyConfiguration(theme.resources.configuration)
                themedContext = wrapper
            }
            return DrawableLoader.getDrawable(themedContext, resId)
        }

        @JvmStatic
        fun buildHeaders(vararg namesAndValues: String?): ProbeResult {
            val inputNamesAndValues = arrayOf(*namesAndValues)
            // Names and values alternate, so the count must be even. This also keeps i + 1 in
            // range below.
            require(inputNamesAndValues.size % 2 == 0) { "Expected alternating header names and values" }
            // The spread makes a new array, so trimming never alters the caller's arguments.
            val trimmed = arrayOf(*inputNamesAndValues)
            for (i in trimmed.indices) {
                // Every entry must be non-null before any pair is checked. Each is trimmed before
                // validation.
                require(trimmed[i] != null) { "Headers cannot be null" }
                trimmed[i] = inputNamesAndValues[i]!!.trim()
            }
            for (i in trimmed.indices step 2) {
                val name = trimmed[i]!!
                val value = trimmed[i + 1]!!
                HeaderChecks.checkName(name)
                HeaderChecks.checkValue(value, name)
            }
            return ProbeResult(trimmed)
        }
    }
}
