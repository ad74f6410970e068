/*
 * Runs one zero-argument action, chosen by kind, against a single stored value. Most kinds cast
 * the value to the type the target call expects and pass it on. A value of the wrong type
 * therefore fails with ClassCastException only when invoke runs, not at construction. Kind 15
 * pings an HTTP/2 connection, 16 builds a polymorphic serial descriptor, 17 reads a type
 * classifier from a list, and 18 hashes a descriptor.
 */
package app.dispatch5

import com.chartboost.sdk.impl.f4_2
import com.chartboost.sdk.impl.he_2
import com.chartboost.sdk.impl.hl_2
import com.chartboost.sdk.impl.i2_2
import com.chartboost.sdk.impl.i_2
import com.chartboost.sdk.impl.j2_2
import com.chartboost.sdk.impl.jf_2
import com.chartboost.sdk.impl.m3_2
import com.chartboost.sdk.impl.pf_2
import com.chartboost.sdk.impl.rg
import com.chartboost.sdk.impl.s1_2
import com.chartboost.sdk.impl.sd_2
import com.chartboost.sdk.impl.u6_2
import com.chartboost.sdk.impl.vd_2
import com.chartboost.sdk.impl.y3_2
import com.chartboost.sdk.impl.y5_2
import com.inmobi.media.C0
import com.inmobi.media.Ee
import com.inmobi.media.Fa
import com.inmobi.media.H1
import com.inmobi.media.Id
import com.inmobi.media.J3
import com.inmobi.media.N0
import com.inmobi.media.Ol
import com.inmobi.media.V2
import com.inmobi.media.bc_2
import com.inmobi.media.fe_2
import com.inmobi.media.gq
import com.inmobi.media.s3
import descriptors.ContextualDescriptor
import descriptors.Descriptor
import descriptors.DescriptorImpl
import descriptors.DescriptorKind
import functions.OwnerAction
import http2.Connection
import java.io.IOException
import kotlinx.serialization.internal.b2_2
import okhttp3.internal.http2.ErrorCode
import reflect.TypeRef
import serial.DescriptorAction
import serializers.InterfaceSerializer
import app.collect.Analytics

class SupplierDispatcher(
    @JvmField val value: Any?,
    @JvmField val kind: Int,
) : OwnerAction<Any?> {
    /**
     * The choice is made again on each call, so one instance repeats the same action. Any kind
     * outside 0 to 28, including negative ones, falls to the last branch.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> f4_2.a(value as f4_2)
        1 -> he_2.a(value as he_2)
        2 -> i_2.a(value as i_2)
        3 -> i2_2.c(value as i2_2)
        4 -> j2_2.a(value as j2_2)
        5 -> m3_2.a(value as hl_2)
        6 -> m3_2.b(value as m3_2)
        7 -> pf_2.a(value as pf_2)
        8 -> rg.a(value as rg)
        9 -> s1_2.a(value as jf_2)
        10 -> (value as sd_2).b()
        11 -> u6_2.b(value as u6_2)
        12 -> vd_2.a(value as vd_2)
        13 -> y3_2.a(value as y3_2)
        14 -> y5_2.a(value as y5_2)
        15 -> {
            (value as Connection).apply {
                // A write failure does not reach the caller. The IOException is passed to fail
                // with PROTOCOL_ERROR as both codes, and the branch yields Unit either way.
                try {
                    writer.ping(2, 0, false)
                } catch (e: IOException) {
                    fail(ErrorCode.PROTOCOL_ERROR, ErrorCode.PROTOCOL_ERROR, e)
                }
            }
            Unit
        }
        // The descriptor is named kotlinx.serialization.Polymorphic and is built with an empty
        // descriptor array. ContextualDescriptor ties it to the serializer's base class.
        16 -> (value as InterfaceSerializer).let { serializer ->
            ContextualDescriptor(
                Analytics.buildDescriptor(
                    "kotlinx.serialization.Polymorphic",
                    DescriptorKind.POLYMORPHIC,
                    arrayOf<Descriptor>(),
                    DescriptorAction(serializer, 2),
                ),
                serializer.baseClass,
            )
        }
        // Only the first element is read, so an empty list throws IndexOutOfBoundsException.
        17 -> ((value as ArrayList<*>)[0] as TypeRef).classifier
        // After the cast, value is smart-cast, so typeParameters come from the same descriptor
        // that is being hashed.
        18 -> b2_2.hashCodeImpl(value as DescriptorImpl, value.typeParameters)
        19 -> C0.b(value as C0)
        20 -> Ee.a(value as Ee)
        21 -> H1.a(value as H1)
        22 -> Id.a(value as Id)
        23 -> J3.b(value as s3)
        24 -> N0.a(value as N0)
        25 -> Ol.a(value as Fa)
        26 -> V2.a(value as V2)
        27 -> bc_2.a(value as bc_2)
        28 -> fe_2.a(value as fe_2)
        else -> gq.a(value as gq)
    }
}
