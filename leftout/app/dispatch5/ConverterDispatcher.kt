// Lines moved out of src/main/java/app/dispatch5/ConverterDispatcher.kt: kinds 0 to 8 and 12 onward
// with the DescriptorSource constructor, which no app code constructs (Chartboost, InMobi, Play
// services app-set and kotlinx.serialization lookups), with the supertype and imports they used.
// Not compiled.

import android.net.Uri
import com.android.billingclient.api.b0_2
import com.bumptech.glide.f_2
import com.chartboost.sdk.impl.vb_2
import com.chartboost.sdk.impl.yb_2
import com.chartboost.sdk.internal.clickthrough.b_2
import com.google.android.gms.appset.AppSetIdInfo
import com.inmobi.media.E6
import com.inmobi.media.Ej
import com.inmobi.media.Fh
import com.inmobi.media.Ll
import com.inmobi.media.Mj
import com.inmobi.media.Qa
import com.inmobi.media.Ta
import com.inmobi.media.Tf
import com.inmobi.media.Tg
import com.inmobi.media.U7
import com.inmobi.media.V1
import com.inmobi.media.X3
import com.inmobi.media.di_2
import com.inmobi.media.f3_2
import com.inmobi.media.hi_2
import descriptors.DescriptorBuilder
import functions.ReceiptRecord
import kotlinx.serialization.internal.h2_2
import kotlinx.serialization.internal.w1_2
import org.json.JSONObject
import java.lang.ref.WeakReference
import reflect.ClassRef
import serializers.DescriptorSource
import serializers.InterfaceSerializer

) : ReceiptRecord<Any?, Any?> {
    /**
     * The source argument is not read; this constructor always yields kind 12.
     */
    constructor(source: DescriptorSource) : this(12)

        0 -> yb_2.e(input as vb_2)
        1 -> yb_2.f(input as vb_2)
        2 -> yb_2.g(input as vb_2)
        3 -> yb_2.b(input as vb_2)
        4 -> yb_2.h(input as vb_2)
        5 -> yb_2.i(input as vb_2)
        6 -> b_2.a(input as Uri)
        7 -> b_2.c(input as Uri)
        8 -> b_2.b(input as Uri)

        12 -> {
            (input as DescriptorBuilder).annotations = emptyList()
            Unit
        }
        // Lookup order is compiled serializer, then built-in, then InterfaceSerializer for
        // interfaces. The result is null when none apply.
        13 -> (input as ClassRef).let { type ->
            w1_2.compiledSerializerImpl(type)
                ?: h2_2.builtinSerializerOrNull(type)
                ?: if (w1_2.isInterface(type)) InterfaceSerializer(type) else null
        }
        14 -> (input as ClassRef).let { type ->
            val serializer = w1_2.compiledSerializerImpl(type)
                ?: h2_2.builtinSerializerOrNull(type)
                ?: if (w1_2.isInterface(type)) InterfaceSerializer(type) else null
            // Uses the same lookup as kind 13. A found serializer is passed through f_2.p, and
            // null stays null.
            if (serializer != null) f_2.p(serializer) else null
        }
        15 -> E6.a(input as Int)
        16 -> Ej.a(input as JSONObject)
        17 -> Ej.c(input as Mj)
        18 -> Ej.b(input as Mj)
        19 -> Ej.a(input as Mj)
        20 -> Fh.a(input as String)
        21 -> Ll.a(input as Pair<*, *>)
        22 -> Ta.a(input as Qa)
        23 -> Tf.a(input as Map.Entry<*, *>)
        24 -> Tg.a(input as WeakReference<*>)
        25 -> U7.a(input as Ej)
        26 -> V1.a(input as AppSetIdInfo)
        27 -> X3.a(input as f3_2)
        28 -> di_2.a(input as String)
        else -> hi_2.a("a_i_dep", input as String)
