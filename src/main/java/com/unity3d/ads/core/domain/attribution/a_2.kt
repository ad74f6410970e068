/*
 * Bundles an integer kind with two untyped arguments into a deferred action, then on invoke
 * switches on the kind, casts the stored values to the types that branch expects and forwards them
 * to a static call or runs inline logic. Kind 14 hands a new stream to a connection listener. Kind
 * 15 merges incoming peer settings under locks, schedules a kind-16 action on the listener queue
 * to report them, and acknowledges them. The else branch builds a map from alternative names to
 * element indices. The two constructors fill the argument slots in opposite order.
 */
package com.unity3d.ads.core.domain.attribution

import android.content.Context
import android.view.View
import com.chartboost.sdk.ads.Interstitial
import com.chartboost.sdk.ads.Rewarded
import com.chartboost.sdk.callbacks.InterstitialCallback
import com.chartboost.sdk.callbacks.RewardedCallback
import com.chartboost.sdk.callbacks.StartCallback
import com.chartboost.sdk.events.StartError
import com.chartboost.sdk.impl.a8_2
import com.chartboost.sdk.impl.c0_2
import com.chartboost.sdk.impl.c1_2
import com.chartboost.sdk.impl.db_2
import com.chartboost.sdk.impl.i_2
import com.chartboost.sdk.impl.jf_2
import com.chartboost.sdk.impl.ki_2
import com.chartboost.sdk.impl.m1
import com.chartboost.sdk.impl.qg_2
import com.chartboost.sdk.impl.uj_2
import com.chartboost.sdk.impl.yf
import com.chartboost.sdk.impl.zg_2
import com.inmobi.ads.InMobiBanner
import com.inmobi.media.Gp
import com.inmobi.media.Hp
import com.inmobi.media.Nq
import com.inmobi.media.Oq
import com.inmobi.media.T5
import com.inmobi.media.c_2
import com.inmobi.media.l_2
import com.inmobi.media.r_2
import com.unity3d.services.core.di.UnityAdsModule
import java.io.IOException
import java.util.LinkedHashMap
import jl.UnitResult
import kn.TaskScheduler
import kotlin.jvm.internal.Ref
import kotlin.text.Regex
import kotlinx.serialization.internal.g0_2
import kotlinx.serialization.internal.s1_2
import kotlinx.serialization.json.internal.JsonException
import okhttp3.internal.http2.ErrorCode
import on.ConnectionSettings
import on.DataStream
import on.PeerConnection
import on.ReaderTask
import rn.PlatformLog
import app.model.Descriptor
import app.model.EnumKind
import xl.OwnerAction
import xl.ReceiptRecord
import ym.AlternativeNames
import ym.FormatOptions
import serialization.NamingChecks

/** Deferred call whose target is selected by [b]. */
class a_2 : OwnerAction {
    /**
     * Selects the branch in invoke; any value outside 0 to 21 falls through to the else branch.
     */
    @JvmField
    val b: Int
    /**
     * In the three-argument constructor this takes the first argument; the context constructor
     * stores its non-context argument here.
     */
    @JvmField
    val d: Any?
    @JvmField
    val c: Any?

    constructor(kind: Int, first: Any?, second: Any?) {
        // Each branch reads d and c with fixed types, so the arguments must match the kind or
        // invoke throws ClassCastException.
        b = kind
        d = first
        c = second
    }

    /**
     * Returns the forwarded call's result; inline branches 14 to 16 return UnitResult.INSTANCE and
     * the else branch returns the name map.
     */
    override fun invoke(): Any? {
        return when (b) {
            0 -> AndroidAttribution.a(
                d as AndroidAttribution,
                c as Context
            )
            // Kinds 1, 11 and 21 read the context from c, which is where the context constructor
            // puts it.
            1 -> UnityAdsModule.c(
                c as Context,
                d as String
            )
            2 -> (d as Regex).a(c as CharSequence)
            3 -> g0_2.a(
                d as g0_2,
                c as String
            )
            4 -> s1_2.a(
                d as String,
                c as s1_2
            )
            5 -> c1_2.a(
                d as a8_2,
                c as c1_2
            )
            6 -> db_2.a(
                d as InterstitialCallback,
                c as Interstitial
            )
            7 -> i_2.a(
                d as i_2,
                c as c0_2
            )
            8 -> qg_2.a(
                d as RewardedCallback,
                c as Rewarded
            )
            // This s1_2 is the Chartboost one, not the serialization class of kind 4; kinds 9 and
            // 10 pass it in opposite slots.
            9 -> com.chartboost.sdk.impl.s1_2.a(
                d as com.chartboost.sdk.impl.s1_2,
                c as jf_2
            )
            10 -> com.chartboost.sdk.impl.s1_2.a(
                d as ReceiptRecord,
                c as com.chartboost.sdk.impl.s1_2
            )
            11 -> uj_2.a(
                c as Context,
                d as uj_2
            )
            12 -> yf.a(
                d as m1,
                c as ki_2
            )
            13 -> zg_2.a(
                d as StartCallback,
                c as StartError
            )
            14 -> {
                val connection = d as PeerConnection
                val stream = c as DataStream
                // A listener IOException is logged at level 4 and the stream is closed with
                // PROTOCOL_ERROR; a failed close is swallowed, so invoke still returns normally.
                try {
                    connection.listener.onStream(stream)
                } catch (e: IOException) {
                    PlatformLog.INSTANCE.log(4, "Http2Connection.Listener failure for " + connection.connectionName, e)
                    try {
                        stream.close(ErrorCode.PROTOCOL_ERROR, e)
                    } catch (ignored: IOException) {
                    }
                }
                UnitResult.INSTANCE
            }
            15 -> {
                // Merges the received settings and shifts every stream's write limit by the window size change.
                val reader = d as ReaderTask
                val settings = c as ConnectionSettings
                // The merged settings sit in a shared box so the kind-16 action scheduled below
                // can read them after this method has finished.
                val ref = Ref.ObjectRef<ConnectionSettings>()
                val connection = reader.connection
                var delta = 0L
                var streamsToUpdate: Array<DataStream>? = null
                // The writer lock is taken before the connection lock and stays held through
                // acknowledgeSettings.
                synchronized(connection.writer) {
                    synchronized(connection) {
                        val previous = connection.peerSettings
                        val merged = ConnectionSettings()
                        // The copy starts from the previous settings and the received ones overlay
                        // it; for example, a window of 65535 replaced by 131072 gives a delta of
                        // 65537.
                        merged.merge(previous)
                        merged.merge(settings)
                        ref.element = merged
                        delta = merged.windowSize().toLong() - previous.windowSize()
                        // Streams are snapshotted only when the window changed, so the limit
                        // updates below run outside the connection lock.
                        if (delta != 0L && !connection.streams.isEmpty()) {
                            streamsToUpdate = connection.streams.values.toTypedArray()
                        }
                        connection.peerSettings = ref.element
                        TaskScheduler.schedule(
                            connection.listenerQueue,
                            connection.connectionName + " onSettings",
                            a_2(16, connection, ref)
                        )
                    }
                    try {
                        connection.writer.acknowledgeSettings(ref.element)
                    } catch (e: IOException) {
                        val code = ErrorCode.PROTOCOL_ERROR
                        // The same PROTOCOL_ERROR code is passed as both close codes.
                        connection.close(code, code, e)
                    }
                }
                val toUpdate = streamsToUpdate
                if (toUpdate != null) {
                    for (stream in toUpdate) {
                        synchronized(stream) {
                            // The delta can be negative and then shrinks the limit; only a growing
                            // limit wakes threads waiting on the stream's monitor.
                            stream.writeLimit += delta
                            if (delta > 0L) {
                                (stream as java.lang.Object).notifyAll()
                            }
                        }
                    }
                }
                UnitResult.INSTANCE
            }
            16 -> {
                val connection = d as PeerConnection
                val ref = c as Ref.ObjectRef<*>
                // Reads the settings that kind 15 stored in the box before scheduling this action.
                connection.listener.onSettings(connection, ref.element as ConnectionSettings)
                UnitResult.INSTANCE
            }
            17 -> InMobiBanner.a(
                d as InMobiBanner,
                c as ByteArray
            )
            18 -> Hp.a(
                d as View,
                c as Gp
            )
            19 -> Oq.a(
                d as View,
                c as Nq
            )
            20 -> c_2.a(
                d as c_2,
                c as T5
            )
            21 -> r_2.a(
                c as Context,
                d as l_2
            )
            else -> {
                // Maps every alternative element name to its element index, rejecting names used twice.
                val descriptor = d as Descriptor
                val format = c as FormatOptions
                val map = LinkedHashMap<String, Int>()
                NamingChecks.check(descriptor, format)
                val elementsCount = descriptor.elementsCount
                for (i in 0 until elementsCount) {
                    // singleOrNull gives null when an element has no AlternativeNames or more than
                    // one, so such an element adds no names.
                    val annotation = descriptor.getElementAnnotations(i)
                        .filterIsInstance<AlternativeNames>()
                        .singleOrNull()
                    val names = annotation?.names
                    if (names != null) {
                        for (name in names) {
                            // Picks the wording of the error message by whether the descriptor is
                            // an enum.
                            val kindName = if (descriptor.kind == EnumKind.INSTANCE) "enum value" else "property"
                            // A name repeated within one element's list also throws here; for
                            // example, element 0 naming "a" and element 2 naming "a" throws,
                            // citing element 2 and then element 0.
                            if (map.containsKey(name)) {
                                throw JsonException(
                                    "The suggested name '" + name + "' for " + kindName + " " +
                                        descriptor.getElementName(i) + " is already one of the names for " +
                                        kindName + " " + descriptor.getElementName(map.getValue(name)) +
                                        " in " + descriptor
                                )
                            }
                            map[name] = i
                        }
                    }
                }
                // An empty result returns emptyMap instead of the empty LinkedHashMap.
                if (map.isEmpty()) emptyMap<String, Int>() else map
            }
        }
    }

    /**
     * Stores the context in c and the other value in d, the reverse of the three-argument
     * constructor.
     */
    constructor(context: Context?, kind: Int, other: Any?) {
        b = kind
        c = context
        d = other
    }
}
