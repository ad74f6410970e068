/*
 * Binds an n1_2 target to a selector so that invoke() makes one of ten static calls on it. The
 * numbering does not follow the method letters, so 0 maps to g and 1 maps to j.
 */
package app.dispatch5;

import com.chartboost.sdk.impl.n1_2;

import functions.OwnerAction;

public final class ProviderSupplier implements OwnerAction {
    public final int selector;
    public final n1_2 target;
    public ProviderSupplier(n1_2 target, int selector) {
        this.selector= selector;
        this.target= target;
    }

    @Override
    public final Object invoke() {
        switch (this.selector) {
            case 0: return n1_2.g(this.target);
            case 1: return n1_2.j(this.target);
            case 2: return n1_2.e(this.target);
            case 3: return n1_2.d(this.target);
            case 4: return n1_2.b(this.target);
            case 5: return n1_2.a(this.target);
            case 6: return n1_2.c(this.target);
            case 7: return n1_2.i(this.target);
            case 8: return n1_2.f(this.target);
            // Selector 9 and any unmatched value call n1_2.h.
            default: return n1_2.h(this.target);
        }
    }
}
