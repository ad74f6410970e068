/*
 * Binds an m1 value to a selector so that invoke() hands it to one of three static calls on bh_2
 * or kf_2 and returns the result.
 */
package app.dispatch5;

import com.chartboost.sdk.impl.bh_2;
import com.chartboost.sdk.impl.kf_2;
import com.chartboost.sdk.impl.m1;

import functions.OwnerAction;

public final class ModelSupplier implements OwnerAction {
    public  final int selector;
    public final m1 model;
    public  ModelSupplier(m1 model, int selector) {
        this.selector = selector;
        this.model = model;
    }

    @Override
    public final Object invoke() {
        switch (this.selector) {
            case 0: return bh_2.a(this.model);
            case 1: return kf_2.b(this.model);
            // Selector 2 and any unmatched value call kf_2.a.
            default: return kf_2.a(this.model);
        }
    }
}
