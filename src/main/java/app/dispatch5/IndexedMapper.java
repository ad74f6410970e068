/*
 * Maps a single input to an output by a fixed index. invoke(v) casts v to the type the chosen call
 * needs and returns that call's result. There is no stored target, so the whole behaviour comes
 * from the index given at construction.
 */
package app.dispatch5;

import android.content.Context;
import android.view.View;

import com.chartboost.sdk.impl.c8_2;
import com.chartboost.sdk.impl.j2_2;
import com.chartboost.sdk.impl.m1;
import com.chartboost.sdk.impl.nd_2;
import com.chartboost.sdk.impl.ne;
import com.chartboost.sdk.impl.ok_2;
import com.chartboost.sdk.impl.r1_2;
import com.chartboost.sdk.impl.s7;
import com.chartboost.sdk.impl.sg_2;
import com.chartboost.sdk.impl.t2_2;
import com.chartboost.sdk.impl.u4_2;
import com.chartboost.sdk.impl.u6_2;
import com.chartboost.sdk.impl.ua;
import com.chartboost.sdk.impl.uj_2;
import com.chartboost.sdk.impl.v2_2;
import com.chartboost.sdk.impl.vb_2;
import com.chartboost.sdk.impl.vj_2;
import com.chartboost.sdk.impl.wb_2;
import com.chartboost.sdk.impl.xi_2;
import com.chartboost.sdk.impl.xl_2;
import com.chartboost.sdk.impl.y7_2;
import com.chartboost.sdk.impl.yb_2;
import com.chartboost.sdk.internal.vast.MediaFile;

import java.io.InputStream;

import elements.Element;
import functions.ReceiptRecord;

public final class IndexedMapper implements ReceiptRecord {
    public final  int index;
    public IndexedMapper(int index){
        this.index= index;
    }

    @Override
    public Object invoke(Object v) {
        // The index decides the cast as well as the call, so a caller must pair each index with a
        // matching input type; for example, index 4 needs a StackTraceElement and throws
        // ClassCastException for a String.
        switch (this.index) {
            case 0: return nd_2.b((j2_2) v);
            case 1: return ne.a((Element) v);
            case 2: return ok_2.e((Context) v);
            case 3: return r1_2.a((m1) v);
            case 4: return s7.a((StackTraceElement) v);
            case 5: return s7.b((StackTraceElement) v);
            case 6: return sg_2.d((Context) v);
            case 7: return t2_2.c((Context) v);
            case 8: return u4_2.c((Context) v);
            case 9: return u4_2.a((View) v);
            // The argument is unboxed from Byte before the call, so a null input fails with
            // NullPointerException.
            case 10: return u6_2.a(((Byte) v).byteValue());
            case 11: return ua.a((String) v);
            case 12: return uj_2.b((j2_2) v);
            case 13: return v2_2.a((String) v);
            // Indexes 13 and 14 call the same method name, and the cast alone picks the String or
            // the InputStream overload; the same holds for 18 and 19 and for 26 and 27.
            case 14: return v2_2.a((InputStream) v);
            case 15: return vj_2.a((MediaFile) v);
            case 16: return xi_2.a((String) v);
            // This call goes to a class nested inside xl_2 rather than to xl_2 itself.
            case 17: return xl_2.a_2.a((String) v);
            case 18: return y7_2.a((Context) v);
            case 19: return y7_2.a((c8_2) v);
            case 20: return yb_2.j((vb_2) v);
            case 21: return yb_2.k((vb_2) v);
            case 22: return yb_2.l((vb_2) v);
            case 23: return yb_2.m((vb_2) v);
            case 24: return yb_2.n((vb_2) v);
            case 25: return yb_2.o((vb_2) v);
            case 26: return yb_2.a((wb_2) v);
            case 27: return yb_2.a((vb_2) v);
            case 28: return yb_2.c((vb_2) v);
            // Every index not matched above, including 29, larger values and negatives, goes to
            // yb_2.d and therefore needs a vb_2 input.
            default: return yb_2.d((vb_2) v);
        }
    }

}
