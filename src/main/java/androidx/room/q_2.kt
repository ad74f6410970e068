/*
 * Runs one of many unrelated one-argument bodies through a single Function1 class, chosen by the
 * integer tag b. Each body casts the captured value c and the argument p1 to the types it expects,
 * so b and c must agree or the call throws ClassCastException. Most branches forward both values
 * to a static helper. A few do their own work: storing a database handle, replacing corrupted
 * session data, flagging cache I/O errors, or rendering collection elements and type projections
 * as text.
 */
package androidx.room

import android.os.Bundle
import android.util.Log

import androidx.datastore.core.CorruptionException

import com.chartboost.sdk.impl.b9_2
import com.chartboost.sdk.impl.bl_2
import com.chartboost.sdk.impl.c7_2
import com.chartboost.sdk.impl.cb_2
import com.chartboost.sdk.impl.ci_2
import com.chartboost.sdk.impl.q9_2
import com.chartboost.sdk.impl.qd_2
import com.chartboost.sdk.impl.se
import com.chartboost.sdk.impl.u2_2
import com.chartboost.sdk.impl.v5_2
import com.chartboost.sdk.impl.vb_2
import com.chartboost.sdk.impl.wb_2
import com.chartboost.sdk.impl.wi_2
import com.chartboost.sdk.impl.yb_2
import com.chartboost.sdk.internal.interruption.InterruptionController
import com.google.android.gms.appset.AppSetIdInfo
import com.ironsource.Ge
import com.ironsource.T8
import com.ironsource.U3
import com.ironsource.ue_2
import com.ironsource.y8_2
import com.unity3d.ads.adplayer.AndroidFullscreenWebViewAdPlayer
import com.unity3d.ads.core.data.datasource.AndroidAppSetIdDataSource
import com.unity3d.ads.core.data.datasource.CachedFIdDataSource
import com.unity3d.ads.core.data.datasource.MaxAdRevenueListener
import com.unity3d.ads.core.data.repository.DiagnosticEventRepository
import com.unity3d.ads.core.domain.events.AdRevenueObserver
import com.unity3d.ads.core.domain.events.LifecycleEventObserver
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import com.unity3d.services.core.di.UnityAdsModule

import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.internal.l_2
import kotlin.reflect.KVariance

import kotlinx.serialization.internal.a2_2

import cache.FileCache
import collections.BaseCollection
import database.SqliteDb
import sessions.SessionData
import sessions.SessionDataDefaults
import shared.Element
import shared.IndexedSource
import types.TypeProjection
import util.TimeUtil

/**
 * Merged function: [b] selects the body to run, [c] is the value that body captured.
 */
class q_2(@JvmField val c: Any?, @JvmField val b: Int) : Function1<Any?, Any?> {
    /**
     * Any b outside 0..28, including a negative one, falls to the else branch and is treated as
     * the vb_2/Element case.
     */
    override fun invoke(p1: Any?): Any? {
        return when (b) {
            // Stores the argument into the captured object's field h and returns Unit, not the
            // stored value.
            0 -> {
                (c as u_2).h = p1 as SqliteDb
                Unit
            }
            // Returns whatever createOpenHelper yields for the given a_2.
            1 -> (c as RoomDatabase).createOpenHelper(p1 as a_2)
            2 -> InterruptionController.a(c as cb_2, p1 as WeakReference<*>)
            3 -> InterruptionController.a(c as c7_2, p1 as WeakReference<*>)
            4 -> Ge.i(c as Ge, p1 as ue_2)
            5 -> T8.c(c as LevelPlayImpressionDataListener, p1 as Pair<*, *>)
            6 -> U3.b(c as ConcurrentHashMap<*, *>, p1 as String)
            7 -> com.ironsource.sdk.controller.v_2.d(c as com.ironsource.sdk.controller.v_2, p1 as y8_2)
            8 -> AndroidFullscreenWebViewAdPlayer.b(c as AndroidFullscreenWebViewAdPlayer, p1 as Throwable)
            9 -> AndroidAppSetIdDataSource.b(c as AndroidAppSetIdDataSource, p1 as AppSetIdInfo)
            10 -> CachedFIdDataSource.a(c as CachedFIdDataSource, p1 as Throwable)
            11 -> MaxAdRevenueListener.a(c as Bundle, p1 as String)
            12 -> AdRevenueObserver.a(c as AdRevenueObserver, p1 as Throwable)
            13 -> LifecycleEventObserver.a(c as LifecycleEventObserver, p1 as Throwable)
            14 -> UnityAdsModule.b(c as DiagnosticEventRepository, p1 as Throwable)
            15 -> (c as IndexedSource).valueAt(p1 as Int)
            // On a corrupted session DataStore, this logs a warning and returns fresh SessionData
            // built from a newly generated session (given null), with the other two fields null.
            // The unreadable data is replaced rather than rethrown.
            16 -> {
                val defaults = c as SessionDataDefaults
                val e = p1 as CorruptionException
                Log.w("FirebaseSessions", "CorruptionException in session data DataStore", e)
                SessionData(defaults.sessionGenerator.generateNewSession(null), null, null)
            }
            // Only records that an I/O error happened by setting hasIoErrors; the exception's
            // message and cause are not kept.
            17 -> {
                val cache = c as FileCache
                p1 as IOException
                val timeZone = TimeUtil.timeZone
                cache.hasIoErrors = true
                Unit
            }
            // Renders one element of a collection's string form, writing "(this Collection)" when
            // the element is the collection itself so a self-containing collection does not
            // recurse forever; a null element prints as "null".
            18 -> if (p1 === (c as BaseCollection)) "(this Collection)" else p1.toString()
            19 -> {
                // A null variance means a star projection and prints "*". Otherwise the type text
                // gets a variance prefix, e.g. an OUT projection whose type prints as T yields
                // "out T", and INVARIANT yields just "T".
                val projection = p1 as TypeProjection
                val variance = projection.variance
                val type = projection.type
                if (variance == null) {
                    "*"
                } else {
                    // Types that are l_2 instances are rendered through their a(true); any other
                    // type falls back to toString().
                    val typeString = (type as? l_2)?.a(true) ?: type.toString()
                    when (variance) {
                        KVariance.INVARIANT -> typeString
                        KVariance.IN -> "in $typeString"
                        KVariance.OUT -> "out $typeString"
                    }
                }
            }
            20 -> a2_2.a(c as a2_2, p1 as Int)
            21 -> b9_2.a(c as b9_2, p1 as Throwable)
            22 -> bl_2.a(c as Map<*, *>, p1 as wi_2)
            23 -> ci_2.a(c as LinkedHashMap<*, *>, p1 as Element)
            24 -> q9_2.a(c as q9_2, p1 as wb_2)
            25 -> qd_2.a(c as qd_2, p1 as Throwable)
            // This ue_2 is the com.chartboost.sdk.impl one, not the com.ironsource ue_2 imported
            // for case 4.
            26 -> se.a(c as com.chartboost.sdk.impl.ue_2, p1 as com.chartboost.sdk.impl.ue_2)
            27 -> u2_2.a(c as u2_2, p1 as AppSetIdInfo)
            28 -> v5_2.a(c as v5_2, p1 as String)
            else -> yb_2.a(c as vb_2, p1 as Element)
        }
    }
}
