/*
 * Binds an l0_2 target with a selector so that invoke() makes one of twelve static calls on it.
 * The selector order does not follow the method letters, so each number must be looked up in the
 * switch.
 */
package app.dispatch5;

import com.chartboost.sdk.impl.l0_2;

import functions.OwnerAction;

public final class IndexedSupplier implements OwnerAction {
    public final  int selector;
    public final  l0_2 target;
    public IndexedSupplier(l0_2 target, int selector) {
        this.selector = selector;
        this.target= target;
    }

    @Override
    public final Object invoke() {
        switch (this.selector) {
            case 0: return l0_2.b(this.target);
            case 1: return l0_2.h(this.target);
            case 2: return l0_2.g(this.target);
            case 3: return l0_2.d(this.target);
            case 4: return l0_2.l(this.target);
            case 5: return l0_2.a(this.target);
            case 6: return l0_2.e(this.target);
            case 7: return l0_2.j(this.target);
            case 8: return l0_2.f(this.target);
            case 9: return l0_2.c(this.target);
            case 10: return l0_2.k(this.target);
            // Selector 11 and any unmatched value reach l0_2.i, so an out-of-range selector still
            // returns a result rather than failing.
            default: return l0_2.i(this.target);
        }
    }
}
