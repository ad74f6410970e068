/*
 * Maps an integer kind to one of twenty-five static s1_2 accessors, each called with the same
 * stored owner, and returns what that accessor yields. Because the kind is fixed at construction,
 * one instance always reads the same accessor. Kinds 0 to 23 have their own cases and every other
 * value falls to s1_2.j.
 */
package app.dispatch5;

import com.chartboost.sdk.impl.s1_2;

import callbacks.OwnerAction;

public final class ConfigValueSupplier implements OwnerAction {
    /**
     * Selects the accessor; the mapping follows no name order, for example kind 0 is p and kind 7
     * is a, so check the table before renumbering.
     */
    public final int kind;
    public final s1_2 owner;

    public ConfigValueSupplier(s1_2 owner, int i) {
        this.kind = i;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return s1_2.p(this.owner);
            case 1:
                return s1_2.i(this.owner);
            case 2:
                return s1_2.n(this.owner);
            case 3:
                return s1_2.x(this.owner);
            case 4:
                return s1_2.y(this.owner);
            case 5:
                return s1_2.w(this.owner);
            case 6:
                return s1_2.b(this.owner);
            case 7:
                return s1_2.a(this.owner);
            case 8:
                return s1_2.m(this.owner);
            case 9:
                return s1_2.k(this.owner);
            case 10:
                return s1_2.c(this.owner);
            case 11:
                return s1_2.o(this.owner);
            case 12:
                return s1_2.u(this.owner);
            case 13:
                return s1_2.v(this.owner);
            case 14:
                return s1_2.s(this.owner);
            case 15:
                return s1_2.t(this.owner);
            case 16:
                return s1_2.r(this.owner);
            case 17:
                return s1_2.d(this.owner);
            case 18:
                return s1_2.h(this.owner);
            case 19:
                return s1_2.e(this.owner);
            case 20:
                return s1_2.f(this.owner);
            case 21:
                return s1_2.q(this.owner);
            case 22:
                return s1_2.g(this.owner);
            case 23:
                return s1_2.l(this.owner);
            // Covers kind 24 and every out-of-range value, negatives included, instead of
            // rejecting them.
            default:
                return s1_2.j(this.owner);
        }
    }
}
