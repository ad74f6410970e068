package app.base

import android.content.Context
import android.content.SharedPreferences

/**
 * host and holder are untyped, and what they hold depends on the constructor used. Each method
 * casts them to the type it expects, so calling a method that doesn't match the construction
 * throws ClassCastException.
 */
abstract class ComponentBase {

    @JvmField
    var host: Any? = null

    @JvmField
    var holder: Any? = null

    constructor(host: Any?, holder: Any?) {
        this.host = host
        this.holder = holder
    }

    /**
     * Initializes with the shared preferences of the given name
     *
     * @param context The context to get the Shared Preferences
     * @param sharedPreferenceName The name of the shared preferences file
     */
    constructor(context: Context, sharedPreferenceName: String) {
        // holder stays null here, so the editor is created on first use.
        this.host = context.getSharedPreferences(sharedPreferenceName, Context.MODE_PRIVATE)
    }

    /**
     * The editor is created once and reused. Synchronized so concurrent callers cannot each create
     * and cache a separate editor.
     */
    val editor: SharedPreferences.Editor?
        @Synchronized
        get() {
            if (null == holder) {
                holder = (host as SharedPreferences).edit()
            }
            return holder as SharedPreferences.Editor?
        }

    fun getStringPref(preferenceName: String): String? {
        // A missing key yields an empty string, not null.
        return (host as SharedPreferences).getString(preferenceName, "")
    }

    fun putLongPref(value: Long, key: String) {
        editor!!.putLong(key, value).apply()
    }

    fun putStringPref(preferenceName: String, value: String) {
        editor!!.putString(preferenceName, value).apply()
    }
}
