package app.media.mp4

import android.content.SharedPreferences
import app.billing2.OfferHelper

/**
 * The home-offer frequency counters, kept in the preferences of an OfferHelper built for the main
 * screen (kind 0). Once the helper has found its storage unreadable or a commit failed, every
 * read and write throws IllegalStateException.
 */
class KeyValueStore(@JvmField val helper: OfferHelper, @JvmField val kind: Int) {

    fun getLong(key: String, defaultValue: Long): Long {
        if (OfferHelper.storageDisabled) throw IllegalStateException("frequency storage unavailable")
        return (helper.target as SharedPreferences).getLong(key, defaultValue)
    }

    fun putAll(entries: Map<String, Long>) {
        helper.saveFrequencies(entries)
    }
}
