/*
 * Stateless helpers shared by UI and startup code: argument checks, clamping, ASCII-only case
 * handling, date formatting, reflection wrappers and filtering of a mixed server list by a search
 * query. The plan-id checks chain, so isVipPlanId consults areAllPlanIdsValid, which calls
 * isValidPlanId once per fixed id. Nothing is cached between calls, so every method can be called
 * in any order from any thread.
 */
package app.util3

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.annotation.AttrRes
import androidx.constraintlayout.widget.v_2
import app.region.RegionCodes
import com.fenrivel.haloswan.ui.model.HaloServerTitle
import com.fenrivel.haloswan.ui.model.LockedVipLocation
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.FormatStyle
import java.util.Locale
import java.util.SortedSet
import java.util.TreeSet

object AppUtils {
    /**
     * A non-null transform always wins; otherwise null goes through the CharSequence overload,
     * which StringBuilder writes as "null", and other objects use toString.
     */
    fun appendValue(sb: StringBuilder, value: Any?, transform: ((Any?) -> CharSequence)?) {
        when {
            transform != null -> sb.append(transform(value))
            value == null || value is CharSequence -> sb.append(value as CharSequence?)
            value is Char -> sb.append(value)
            else -> sb.append(value.toString())
        }
    }

    /**
     * The proxy is defined in AppUtils's class loader, so clazz must be an interface visible there
     * or Proxy throws IllegalArgumentException; a null handler returns null instead of failing.
     */
    fun <T : Any> newProxy(clazz: Class<T>, handler: InvocationHandler?): T? {
        handler ?: return null
        val loader = AppUtils::class.java.classLoader
        val interfaces = arrayOf<Class<*>>(clazz)
        return clazz.cast(Proxy.newProxyInstance(loader, interfaces, handler))
    }

    fun checkArgument(errorMessage: String, value: Boolean) {
        require(value) { errorMessage }
    }

    fun checkNonNegative(value: Int) {
        if (value < 0) throw IllegalArgumentException()
    }

    fun checkNotNull(value: Any?, errorMessage: String) {
        if (value == null) throw NullPointerException(errorMessage)
    }

    /**
     * No check that min <= max: with min above max, any value below min returns min. Example:
     * clampFloat(5f, 0f, 3f) returns 3f.
     */
    fun clampFloat(value: Float, min: Float, max: Float): Float {
        return when {
            value < min -> min
            value > max -> max
            else -> value
        }
    }

    fun clampInt(value: Int, min: Int, max: Int): Int {
        return when {
            value < min -> min
            value > max -> max
            else -> value
        }
    }

    @JvmStatic
    fun isVipPlanId(planId: String): Boolean {
        // True only when planId exactly equals one of the three ids and all three ids still pass
        // isValidPlanId; the match is case-sensitive.
        return areAllPlanIdsValid() && (planId == "one_week_v2" || planId == "one_month_v2" || planId == "one_year_v2")
    }

    /**
     * The identity check runs before the length check so the same instance returns at once.
     */
    fun equalsIgnoreCaseAscii(cs: CharSequence, str: String): Boolean {
        val length = cs.length
        if (cs === str) return true
        if (length != str.length) return false
        for (i in 0 until length) {
            val char1 = cs[i]
            val char2 = str[i]
            if (char1 != char2) {
                // OR-ing bit 32 folds an ASCII capital to its lowercase code, e.g. 'A' (65)
                // becomes 97 ('a'). Only results inside a..z may match, so '@' (64) and '`' (96)
                // stay different.
                val lower1 = char1.code or 32
                if (lower1 - 'a'.code >= 0 && lower1 - 'a'.code <= ('z'.code - 'a'.code) &&
                    lower1 == (char2.code or 32)) {
                    continue
                }
                return false
            }
        }
        return true
    }

    @JvmStatic
    fun filterServers(list: ArrayList<*>?, _query: String?, serverCountry: String?): ArrayList<Any> {
        // The query is stripped of spaces and control characters and lowercased with Locale.ROOT
        // so matching is not affected by the device locale.
        val query = _query?.trim { it <= ' ' }?.lowercase(Locale.ROOT) ?: ""
        val arrayList = ArrayList<Any>()

        // Items of any other type are dropped, and kept items stay in their input order.
        list?.forEach { item ->
            if (item is LockedVipLocation) {
                // 如果是 VIP 位置
                val vipLocation = item as LockedVipLocation
                val searchableText = buildString {
                    append(vipLocation.country ?: "").append(" ")
                    append(vipLocation.city ?: "").append(" ")
                    append(vipLocation.name ?: "").append(" ")
                    // The country code is also mapped to its name from RegionCodes, so a search
                    // can hit either the code or the full country name.
                    append(RegionCodes.countryNames.getOrDefault(vipLocation.country ?: "", ""))
                }.lowercase(Locale.ROOT)

                if (searchableText.contains(query)) {
                    arrayList.add(vipLocation)
                }
            } else if (item is HaloServerTitle) {
                // 如果是服务器标题
                val serverTitle = item as HaloServerTitle
                // Only connectType 1 is matched on the title's own country, code and city; any
                // other type is matched only against the caller's serverCountry.
                val countryName = if (serverTitle.connectType == 1) {
                    buildString {
                        append(serverTitle.serverCountry ?: "").append(" ")
                        append(serverTitle.serverCountryCode ?: "").append(" ")
                        append(serverTitle.serverCity ?: "")
                    }
                } else {
                    serverCountry ?: ""
                }

                if (countryName.lowercase(Locale.ROOT).contains(query)) {
                    arrayList.add(serverTitle)
                }
            }
        }

        return arrayList
    }

    @JvmStatic
    fun createSortedOptions(sortType: Int, vipCountries: SortedSet<String>, currentCountry: String?, hasFilter: Boolean): v_2 {
        return when (sortType) {
            1, 2 -> {
                // Natural ordering, the source set's comparator is not carried over
                val treeSet = TreeSet(vipCountries as Collection<String>)
                // currentCountry is added only for type 2; type 1 copies the VIP countries
                // unchanged.
                if (sortType == 2 && currentCountry?.isNotEmpty() == true) {
                    treeSet.add(currentCountry)
                }
                v_2(sortType, treeSet)
            }

            else -> {
                // Any other sortType starts from an empty set, ignores vipCountries and is passed
                // on as type 1.
                val treeSet = TreeSet<String>()

                if (hasFilter && currentCountry?.isNotEmpty() == true) {
                    treeSet.add(currentCountry)
                }

                v_2(1, treeSet)
            }
        }
    }

    fun formatDate(dateStr: String?, locale: Locale, zoneId: ZoneId): String {
        dateStr ?: return ""
        if (dateStr.trim { it <= ' ' }.isEmpty()) return ""

        val cleanInput = dateStr.trim { it <= ' ' }
        // Parsers run from most to least specific: an offset date-time is converted to zoneId
        // before its date is taken, which can move it to the previous or next day; local forms
        // ignore zoneId.
        val date = try {
            OffsetDateTime.parse(cleanInput).atZoneSameInstant(zoneId).toLocalDate()
        } catch (e: DateTimeParseException) {
            try {
                LocalDateTime.parse(cleanInput).toLocalDate()
            } catch (e2: DateTimeParseException) {
                try {
                    LocalDate.parse(cleanInput)
                } catch (e3: DateTimeParseException) {
                    // An unparseable input gives an empty string, like null or blank input, so
                    // callers can't tell these cases apart.
                    return ""
                }
            }
        }
        val formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)

        return date.format(formatter)
    }

    /**
     * An extension inside the object, so callers need AppUtils in scope; a missing key or a
     * non-Bundle value throws instead of returning null.
     */
    fun Bundle.getRequiredBundle(key: String): Bundle {
        return this.getBundle(key) ?: throw IllegalArgumentException(
            """No valid saved state was found for the key '$key'. It may be missing, null, or not of the expected type. This can occur if the value was saved with a different type or if the saved state was modified unexpectedly."""
        )
    }

    fun hasMainLooper(): Boolean {
        return try {
            // Reflection avoids a hard link to Looper; only the four listed reflective failures
            // map to false, and other errors propagate.
            Class.forName("android.os.Looper").getDeclaredMethod("getMainLooper").invoke(null) != null
        } catch (e: ClassNotFoundException) {
            false
        } catch (e: NoSuchMethodException) {
            false
        } catch (e: IllegalAccessException) {
            false
        } catch (e: InvocationTargetException) {
            false
        }
    }

    @JvmStatic
    fun areAllPlanIdsValid(): Boolean {
        return isValidPlanId("one_week_v2") && isValidPlanId("one_month_v2") && isValidPlanId("one_year_v2")
    }

    fun isMediaStoreUri(uri: Uri?): Boolean {
        if (uri == null) return false
        val scheme = uri.scheme
        // Both the content scheme and the MediaStore authority must match; a file or other
        // provider URI returns false.
        return if ("content" != scheme) false else MediaStore.AUTHORITY == uri.authority
    }

    fun isValidPlanId(planId: String): Boolean {
        // Blank ids and ids carrying the swan_pending_ prefix are rejected; the prefix test runs
        // on the untrimmed id.
        return planId.trim { it <= ' ' }.isNotEmpty() && !planId.startsWith("swan_pending_")
    }

    /**
     * A missing class becomes IllegalArgumentException, while each reflective failure while
     * constructing goes through throwInstantiationError, keeping the cause.
     */
    fun instantiateGlideModule(className: String) {
        try {
            val clazz = Class.forName(className)
            val module =
                try {
                    clazz.getDeclaredConstructor().newInstance()
                } catch (e: InstantiationException) {
                    throwInstantiationError(clazz, e)
                } catch (e: IllegalAccessException) {
                    throwInstantiationError(clazz, e)
                } catch (e: NoSuchMethodException) {
                    throwInstantiationError(clazz, e)
                } catch (e: InvocationTargetException) {
                    throwInstantiationError(clazz, e)
                }
            throw RuntimeException("Expected instanceof GlideModule, but found: $module")
        } catch (e: ClassNotFoundException) {
            throw IllegalArgumentException("Unable to find GlideModule implementation", e)
        }
    }

    /**
     * Returns Nothing so it can stand as a value in the try expression above.
     */
    fun throwInstantiationError(clazz: Class<*>, e: ReflectiveOperationException): Nothing =
        throw RuntimeException("Unable to instantiate GlideModule implementation for $clazz", e)

    fun getResourceIdFromAttr(context: Context, @AttrRes attr: Int): Int {
        // Reads one attribute from a fixed platform style; index 0 is that attribute and -1 means
        // it isn't set.
        val attributes = context.obtainStyledAttributes(android.R.style.Animation_Activity, intArrayOf(attr))
        // The typed array is recycled after the id is read, because it is a pooled resource.
        return attributes.getResourceId(0, -1).also { attributes.recycle() }
    }

    fun String.toLowerCaseAscii(): String {
        for (i in 0 until length) {
            // Returns the same instance when no capital is found; otherwise the prefix before the
            // first capital is copied unchanged.
            if (this[i] in 'A'..'Z') {
                return substring(0, i) + CharArray(length - i) {
                    val char = this[it + i]
                    // XOR with the space code (32) flips case for ASCII letters only, e.g. 'C'
                    // (67) becomes 'c' (99); non-ASCII letters are untouched.
                    if (char in 'A'..'Z') (char.code xor ' '.code).toChar() else char
                }.concatToString()
            }
        }
        return this
    }

    fun String.toUpperCaseAscii(): String {
        for (i in 0 until length) {
            if (this[i] in 'a'..'z') {
                return substring(0, i) + CharArray(length - i) {
                    val char = this[it + i]
                    if (char in 'a'..'z') (char.code xor ' '.code).toChar() else char
                }.concatToString()
            }
        }
        return this
    }
}
