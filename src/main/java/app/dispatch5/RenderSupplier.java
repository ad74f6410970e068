/*
 * Supplies a value from the stored f6_2 by calling one of eleven static accessors chosen by kind;
 * cases 0 to 9 are explicit and every other kind, negatives included, reaches f6_2.g.
 */
package app.dispatch5;

import com.chartboost.sdk.impl.f6_2;

import callbacks.OwnerAction;

public final class RenderSupplier implements OwnerAction {
    public final int kind;
    public final f6_2 owner;

    public RenderSupplier(f6_2 owner, int i) {
        this.kind = i;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        // The mapping is not alphabetical: kind 0 is h, kind 6 is a, and kind 10 or any unmatched
        // value is g, so check the table before adding or renumbering a kind.
        switch (this.kind) {
            case 0:
                return f6_2.h(this.owner);
            case 1:
                return f6_2.f(this.owner);
            case 2:
                return f6_2.e(this.owner);
            case 3:
                return f6_2.k(this.owner);
            case 4:
                return f6_2.i(this.owner);
            case 5:
                return f6_2.j(this.owner);
            case 6:
                return f6_2.a(this.owner);
            case 7:
                return f6_2.b(this.owner);
            case 8:
                return f6_2.d(this.owner);
            case 9:
                return f6_2.c(this.owner);
            default:
                return f6_2.g(this.owner);
        }
    }
}
