/*
 * Wraps a target with a selector so that invoke() later makes one of three static calls on it and
 * returns that result.
 */
package app.dispatch5;

import com.chartboost.sdk.impl.ni_2;

import functions.OwnerAction;

public final class CountSupplier implements OwnerAction {
    public final int selector;
    public final ni_2 target;

    public CountSupplier(ni_2 target, int selector){
        this.selector=selector;
        this.target=target;

    };
    @Override
    public Object invoke() {
        switch (this.selector) {
            case 0: return ni_2.a(this.target);
            case 1: return ni_2.b(this.target);
            // The default branch handles selector 2 and any other unmatched value.
            default: return ni_2.c(this.target);
        }
    }
}
