/*
 * Supplies a value from the stored w0_2 through one of four static accessors, d, a, b or c, for
 * kinds 0, 1, 2 and anything else in that order.
 */
package app.dispatch5;

import com.chartboost.sdk.impl.w0_2;

import callbacks.OwnerAction;

public final class PoolSupplier implements OwnerAction {
    public final int kind;
    public final w0_2 owner;

    public PoolSupplier(w0_2 owner, int i) {
        this.kind = i;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return w0_2.d(this.owner);
            case 1:
                return w0_2.a(this.owner);
            case 2:
                return w0_2.b(this.owner);
            // Kind 3 and every unmatched value, negatives included, reach w0_2.c.
            default:
                return w0_2.c(this.owner);
        }
    }
}
