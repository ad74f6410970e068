/*
 * Holds a target and a selector and defers one of four static calls on that target until invoke()
 * runs, so one class can serve as several different no-argument actions.
 */
package app.dispatch5;

import com.chartboost.sdk.impl.bl_2;
import com.chartboost.sdk.impl.uj_2;

import functions.OwnerAction;

public final class BoundSupplier implements OwnerAction {
    public final int selector;
    public final bl_2 target;
    public BoundSupplier(bl_2 t, int selector) {
        this.selector = selector;
        this.target=t;
    }

    @Override
    public final Object invoke() {
        // Selectors 0 to 2 each pick their own call, and every other value falls to uj_2.b, so
        // selector 3, 9 or -1 all behave alike.
        switch (this.selector) {
            case 0: return bl_2.r(this.target);
            case 1: return bl_2.q(this.target);
            case 2: return uj_2.a(this.target);
            default: return uj_2.b(this.target);
        }
    }
}
