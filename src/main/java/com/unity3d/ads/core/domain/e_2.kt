/*
 * Bundles an integer kind with five untyped arguments into a deferred action; invoke switches on
 * the kind and casts each slot to the type that branch's static call needs. Kinds 2 to 5 reach
 * com.chartboost.sdk.impl.e_2.a overloads that differ only in the event type held in f. Kind 6 and
 * the else branch call Rn.a overloads that differ in the types of e and f. The two constructors
 * map their parameters onto the slots differently, so the constructor used must match the slots
 * the kind reads.
 */
package com.unity3d.ads.core.domain

import com.chartboost.sdk.ads.Ad
import com.chartboost.sdk.callbacks.AdCallback
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.ClickError
import com.chartboost.sdk.events.ShowError
import com.chartboost.sdk.impl.bh_2
import com.chartboost.sdk.impl.de_2
import com.chartboost.sdk.impl.m1
import com.chartboost.sdk.impl.q1_2
import com.chartboost.sdk.impl.t7
import com.chartboost.sdk.internal.caching.ExpirationReason
import com.inmobi.media.Rn
import com.unity3d.ads.core.data.model.AdObject
import kotlin.jvm.internal.Ref
import org.xmlpull.v1.XmlPullParser
import xl.OwnerAction

/** Deferred call whose target is selected by [b]. */
class e_2 : OwnerAction {
    @JvmField
    val b: Int
    @JvmField
    val c: Any?
    @JvmField
    val e: Any?
    @JvmField
    val d: Any?
    @JvmField
    val f: Any?
    @JvmField
    val g: Any?

    constructor(
        ad: Ad?,
        callback: AdCallback?,
        location: String?,
        event: Any?,
        handler: com.chartboost.sdk.impl.e_2?,
        kind: Int
    ) {
        // The callback goes to e and the location to d, matching the slots that kinds 2 to 5 read.
        b = kind
        c = ad
        e = callback
        d = location
        f = event
        g = handler
    }

    /**
     * Any kind other than 0 to 6 runs the else branch.
     */
    override fun invoke(): Any? {
        return when (b) {
            // The three strings are passed in slot order d, e, f.
            0 -> HandleInvocationsFromAdViewer.v(
                c as HandleInvocationsFromAdViewer,
                d as String,
                e as String,
                f as String,
                g as AdObject
            )
            1 -> bh_2.a(
                c as m1,
                d as q1_2,
                e as bh_2,
                f as de_2,
                g as t7
            )
            // The runtime type of f must match the overload this kind selects, or the cast throws.
            2 -> com.chartboost.sdk.impl.e_2.a(
                c as Ad,
                e as AdCallback,
                d as String,
                f as ClickError,
                g as com.chartboost.sdk.impl.e_2
            )
            3 -> com.chartboost.sdk.impl.e_2.a(
                c as Ad,
                e as AdCallback,
                d as String,
                f as CacheError,
                g as com.chartboost.sdk.impl.e_2
            )
            4 -> com.chartboost.sdk.impl.e_2.a(
                c as Ad,
                e as AdCallback,
                d as String,
                f as ExpirationReason,
                g as com.chartboost.sdk.impl.e_2
            )
            5 -> com.chartboost.sdk.impl.e_2.a(
                c as Ad,
                e as AdCallback,
                d as String,
                f as ShowError,
                g as com.chartboost.sdk.impl.e_2
            )
            // The Ref arguments are mutable boxes the callee can update.
            6 -> Rn.a(
                c as XmlPullParser,
                d as Rn,
                e as ArrayList<*>,
                f as Ref.ObjectRef<*>,
                g as ArrayList<*>
            )
            else -> Rn.a(
                c as XmlPullParser,
                d as Rn,
                e as Ref.BooleanRef,
                f as Ref.BooleanRef,
                g as ArrayList<*>
            )
        }
    }

    /**
     * Assigns the arguments to c, d, e, f and g in positional order.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, fifth: Any?, kind: Int) {
        b = kind
        c = first
        d = second
        e = third
        f = fourth
        g = fifth
    }
}
