/*
 * Routes one argument by selector, with one branch for each of 0 to 28 and every other value
 * taking the last. Each branch casts l to the type it expects, so a mismatched or null value
 * throws. Selector 15 is the exception, since it only tests for null. Some branches read SQL rows,
 * trim day-stamped set entries in a preference store, walk or print PersistentMapNode chains, or
 * fall back to default session configs on DataStore corruption. The rest forward l to static
 * members elsewhere and return their result.
 */
package app.core

import android.content.Context
import android.util.Log
import androidx.datastore.core.CorruptionException
import androidx.datastore.preferences.core.a_2
import app.media.bundle.PersistentMapNode
import callback.ReceiptRecord
import com.chartboost.sdk.impl.al_2
import com.chartboost.sdk.impl.b9_2
import com.chartboost.sdk.impl.ba_2
import com.chartboost.sdk.impl.da_2
import com.chartboost.sdk.impl.dl_2
import com.chartboost.sdk.impl.j2_2
import com.chartboost.sdk.impl.kd_2
import com.chartboost.sdk.impl.le_2
import com.chartboost.sdk.impl.nd_2
import com.chartboost.sdk.internal.interruption.InterruptionController
import com.ironsource.Bd
import com.ironsource.La
import com.ironsource.T2
import com.ironsource.U0
import com.ironsource.U3
import com.ironsource.mediationsdk.adunit.adapter.internal.AdapterBaseWrapper
import com.ironsource.u_2
import com.ironsource.xb
import com.unity3d.ads.adplayer.FullScreenWebViewDisplay
import com.unity3d.ads.core.data.datasource.UniversalRequestDataStoreProvider
import com.unity3d.services.core.di.ServiceProvider
import com.unity3d.services.core.di.ServicesRegistry
import com.belvetec.ang.handler.VpnCoreStopTask
import config.ConfigSource
import event.SessionEvent
import org.json.JSONObject
import prefs.PreferenceKey
import sessions.DefaultSessionConfigs
import settings.SessionConfigs
import sqlite.SqlStatement
import usage.DateKeyFormatter
import web.WebViewRequest
import java.lang.ref.WeakReference

/**
 * Single function object whose behaviour is picked by [selector].
 */
class DispatchFunction(@JvmField val selector: Int) : ReceiptRecord {

    /**
     * Fixes the selector to 16, the branch that trims day-stamped set entries and records their
     * count.
     */
    constructor(formatter: DateKeyFormatter) : this(16)

    override fun invoke(l: Any?): Any? {
        return when (selector) {
            0 -> {
                // Only checks the type; any Result value gives Unit.
                l as VpnCoreStopTask.Result
                Unit
            }

            1 -> {
                l as SqlStatement
                // Advances the statement once and returns what step() returns.
                l.step()
            }

            2 -> {
                l as SqlStatement
                // Reads column 0 of each row until step() is false. Duplicates collapse and longs
                // outside Int range wrap, so rows 5, 5, 4294967297 give {5, 1}.
                buildSet { while (l.step()) { add(l.getLong(0).toInt()) } }
            }

            // Selectors 3 to 14 pass l, cast to the parameter type, to a static member and return
            // its result as is.
            3 -> InterruptionController.b.a(l as WeakReference<*>)
            4 -> InterruptionController.c.a(l as WeakReference<*>)
            5 -> Bd.b(l as U0)
            6 -> La.b(l as La)
            7 -> T2.b(l as JSONObject)
            8 -> U3.c(l as AdapterBaseWrapper)
            9 -> u_2.d(l as JSONObject)
            10 -> u_2.c(l as JSONObject)
            11 -> xb.b(l as Map.Entry<*, *>)
            12 -> FullScreenWebViewDisplay.d(l as WebViewRequest)
            13 -> UniversalRequestDataStoreProvider.b(l as CorruptionException)
            14 -> ServiceProvider.x3(l as ServicesRegistry)
            // The only branch that accepts any value, null included; it returns true just for
            // null.
            15 -> l == null
            16 -> {
                // Set-valued entries keep only today's marker or are removed; the number kept is stored under the count key.
                val mut = l as a_2; val kLast = DateKeyFormatter.countKey
                var today = 0L
                // Each Set value is checked against today's day string. On a match, d is called
                // with a one-element set of that string and one is counted; otherwise c is called
                // with the key. Non-set values are skipped, so three set entries with two holding
                // today leave today at 2.
                for ((k, v) in mut.a()) {
                    if (v is Set<*>) {
                        val key = k as PreferenceKey
                        val set = v as Set<*>
                        val todayStr = DateKeyFormatter.formatDay(System.currentTimeMillis())
                        if (todayStr in set) { mut.d(key, java.util.Set.of(todayStr)); today++ }
                        else mut.c(key)
                    }
                }
                // A zero count calls c on the count key instead of storing 0.
                if (today == 0L) mut.c(kLast) else mut.d(kLast, today)
                null
            }
            // Steps to the next node; a missing or non-node next yields null, which ends a walk.
            17 -> { l as PersistentMapNode; l.next as? PersistentMapNode }
            // Renders a node as key=value, so key a and value 1 give a=1; nulls print as null.
            18 -> { l as PersistentMapNode; "${l.key}=${l.value}" }
            19 -> {
                // Logs the corruption and answers with the default configs instead of rethrowing.
                val e = l as CorruptionException
                Log.w("FirebaseSessions", "CorruptionException in session configs DataStore", e)
                DefaultSessionConfigs.DEFAULT
            }
            // Returns the event itself when it is also a SessionConfigs, or null otherwise; a null
            // argument still throws on the first cast.
            20 -> (l as SessionEvent) as? SessionConfigs
            // Selectors 21 to 28 forward the same way. Every unlisted selector, negatives
            // included, reaches the last branch.
            21 -> al_2.c(l as Context)
            22 -> b9_2.b(l as Context)
            23 -> ba_2.a(l as da_2)
            24 -> ba_2.c(l as da_2)
            25 -> ba_2.b(l as da_2)
            26 -> dl_2.b(l as Context)
            27 -> kd_2.a(l as Context)
            28 -> le_2.a(l as ConfigSource)
            else -> nd_2.a(l as j2_2)
        }
    }
}
