// Lines moved out of src/main/java/app/vpn/ResultHandler.kt: kinds 1 to 8, lambdas of the ironSource,
// Jetpack DataStore (kind 2, preference sets), Chartboost and InMobi SDKs that no app code constructs, with
// their imports and the kind 2 constructor. Not compiled.

import android.content.Context
import androidx.datastore.preferences.core.a_2
import com.bumptech.glide.d_2
import com.chartboost.sdk.impl.e4_2
import com.chartboost.sdk.impl.hk
import com.chartboost.sdk.impl.ik
import com.chartboost.sdk.impl.j2_2
import com.chartboost.sdk.impl.l4_2
import com.chartboost.sdk.impl.oj_2
import com.chartboost.sdk.impl.v9_2
import com.chartboost.sdk.impl.w9_2
import com.chartboost.sdk.impl.wb_2
import com.chartboost.sdk.internal.Model.CBError
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiNative
import com.inmobi.media.Hd
import com.inmobi.media.cf_2
import com.inmobi.media.xb
import com.ironsource.Ge
import com.ironsource.se
import dates.DateKeyFormatter
import host.AppHost
import keys.KeyFactory
import prefs.PreferenceKey

    /**
     * Builds a kind 2 handler: value, keyName and targetKey land in the slots that branch 2 casts
     * back as payload, args and suffix.
     */
    constructor(
        formatter: DateKeyFormatter,
        value: String,
        keyName: String,
        targetKey: PreferenceKey
    ) : this(value, keyName, targetKey, 2)

            /**
             * Kinds 1 and 3 to 8 only cast the three stored slots and p1 and forward them. A slot
             * holding another type throws ClassCastException.
             */
            1 -> {
                return Ge.o(this.payload as Ge?, this.args as Ref.ObjectRef<*>?, this.suffix as Context?, p1 as se?)
            }

            /**
             * Kind 2 keeps value in a string set under targetKey, tracks how many values were
             * added under countKey and the latest under lastValueKey, and always returns null.
             */
            2 -> {
                val value = this.payload as String
                val keyName = this.args as String
                val targetKey = this.suffix as PreferenceKey
                val preferences = p1 as a_2
                val countKey = DateKeyFormatter.countKey
                val lastValueKey = DateKeyFormatter.lastValueKey
                var oldestKeyName = ""
                // A match with the string d_2.r yields for lastValueKey takes the relocation path,
                // which changes neither the count nor lastValueKey; any other value is counted as
                // new.
                if ((d_2.r(preferences, lastValueKey, "") as String) == value) {
                    // Same value as last time: move it to the target key if it is stored elsewhere.
                    val currentKey = DateKeyFormatter.findKeyContaining(preferences, value)
                    // Nothing changes when value is found under no key, or is already under a key
                    // named keyName.
                    if (currentKey != null && currentKey.name != keyName) {
                        val previousKey = DateKeyFormatter.findKeyContaining(preferences, value)
                        if (previousKey != null) {
                            // The stored set is copied into a new HashSet before value is removed.
                            // An emptied set takes the preferences.c path instead of being written
                            // back empty.
                            val previous = HashSet<Any?>(d_2.r(preferences, previousKey, HashSet<Any?>()) as Collection<*>)
                            previous.remove(value)
                            if (previous.isEmpty()) {
                                preferences.c(previousKey)
                            } else {
                                preferences.e(previousKey, previous)
                            }
                        }
                        val updated = HashSet<Any?>(d_2.r(preferences, targetKey, HashSet<Any?>()) as Collection<*>)
                        updated.add(value)
                        preferences.e(targetKey, updated)
                    }
                } else {
                    // Only the step to exactly 30 evicts. Example: with count 29 and a new value,
                    // one item is removed and count becomes 28 and is stored, then the add below
                    // stores 29 again, so at the cap the count stays 29.
                    var count = d_2.r(preferences, countKey, 0L) as Long
                    if (count + 1L == 30L) {
                        // Limit reached: drop the smallest stored value across all set entries.
                        val currentCount = d_2.r(preferences, countKey, 0L) as Long
                        var oldestSet: Set<*> = HashSet<Any?>()
                        var oldestValue: String? = null
                        for (entry in preferences.a().entries) {
                            val entryValue = entry.value
                            if (entryValue is Set<*>) {
                                for (item in entryValue) {
                                    item as String
                                    // The scan keeps the smallest string by compareTo across every
                                    // set-valued entry, and ignores entries that are not sets.
                                    // Equal items are skipped, so the first one found wins, and a
                                    // non-string item throws ClassCastException.
                                    if (oldestValue != null && oldestValue.compareTo(item) <= 0) {
                                        continue
                                    }
                                    oldestKeyName = (entry.key as PreferenceKey).name
                                    oldestValue = item
                                    oldestSet = entryValue
                                }
                            }
                        }
                        val remaining = HashSet<Any?>(oldestSet)
                        remaining.remove(oldestValue)
                        // The remainder is written back under a string-set key rebuilt from the
                        // winning entry's name.
                        preferences.e(KeyFactory.stringSetKey(oldestKeyName), remaining)
                        count = currentCount - 1L
                        preferences.e(countKey, count)
                    }
                    // New values are written in this order: the target set, the incremented count,
                    // then lastValueKey.
                    val updated = HashSet<Any?>(d_2.r(preferences, targetKey, HashSet<Any?>()) as Collection<*>)
                    updated.add(value)
                    preferences.e(targetKey, updated)
                    preferences.e(countKey, count + 1L)
                    preferences.e(lastValueKey, value)
                }
                return null
            }

            3 -> {
                return hk.a(this.payload as Int?, this.args as Int?, this.suffix as ik?, p1 as wb_2?)
            }

            4 -> {
                return j2_2.a(this.payload as j2_2?, this.args as e4_2?, this.suffix as String?, p1 as l4_2?)
            }

            5 -> {
                return oj_2.a(
                    this.payload as oj_2?,
                    this.args as Ref.ObjectRef<*>?,
                    this.suffix as Function1<Any?, Any?>?,
                    p1 as Throwable?
                )
            }

            6 -> {
                return v9_2.a(this.payload as String?, this.args as CBError.Click?, this.suffix as v9_2?, p1 as w9_2?)
            }

            7 -> {
                return Hd.a(this.payload as Hd?, this.args as cf_2?, this.suffix as AdMetaInfo?, p1 as InMobiNative?)
            }

            else -> {
                // Any kind outside 1 to 7 lands here, not just 8.
                return xb.a(this.payload as xb?, this.args as String?, this.suffix as AppHost?, p1 as Throwable?)
            }
