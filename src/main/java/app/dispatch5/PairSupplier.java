/*
 * Stores four untyped values and a selector. invoke() casts the values to the types that the
 * chosen branch needs and forwards them in order, so the meaning of each field depends on the
 * selector.
 */
package app.dispatch5;

import com.chartboost.sdk.impl.bh_2;
import com.chartboost.sdk.impl.bi;
import com.chartboost.sdk.impl.m1;
import com.chartboost.sdk.impl.nk;
import com.chartboost.sdk.impl.p8_2;
import com.chartboost.sdk.impl.pk_2;
import com.chartboost.sdk.impl.q1_2;
import com.chartboost.sdk.impl.t7;

import functions.Handler;
import functions.OwnerAction;

public final class PairSupplier implements OwnerAction {
    public  final int selector;
    public  final  Object f;
    public  final Object s;
    public  final  Object t;
    public  final  Object fo;
    public PairSupplier(Object f , Object s , Object t, Object fo, int selector) {
        this.selector = selector;
        this.f = f;
        this.s =  s;
        this.t = t;
        this.fo=fo;
    }

    @Override
    public final Object invoke() {
        switch (this.selector) {
            // With selector 0 the four fields must hold m1, t7, bh_2 and q1_2 in that order, or a
            // ClassCastException is thrown here.
            case 0: return bh_2.a((m1) this.f, (t7) this.s, (bh_2) this.t, (q1_2) this.fo);
            // Any other selector expects Handler, nk, bi and p8_2 in the four fields instead.
            default: return pk_2.a((Handler) this.f, (nk) this.s, (bi) this.t, (p8_2) this.fo);
        }
    }
}
