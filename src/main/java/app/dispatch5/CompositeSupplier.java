/*
 * Supplies a value on demand by passing the stored m1 and q1_2 to he_2.a when kind is 0, or to
 * kl_2.a for any other kind.
 */
package app.dispatch5;

import com.chartboost.sdk.impl.he_2;
import com.chartboost.sdk.impl.kl_2;
import com.chartboost.sdk.impl.m1;
import com.chartboost.sdk.impl.q1_2;

import callbacks.OwnerAction;

public final class CompositeSupplier implements OwnerAction {
    public final q1_2 second;
    public final int kind;
    public final m1 first;

    public CompositeSupplier(m1 first, q1_2 second, int i) {
        this.kind = i;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return he_2.a(this.first, this.second);
            // Every kind but 0, negatives included, selects kl_2.a rather than failing.
            default:
                return kl_2.a(this.first, this.second);
        }
    }
}
