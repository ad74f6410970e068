/*
 * Passes one argument with the stored w0_2 to an overload of w0_2.a: kind 0 casts it to String,
 * and any other kind unboxes it from Boolean.
 */
package app.dispatch5;

import com.chartboost.sdk.impl.w0_2;

import callbacks.ReceiptRecord;

public final class PoolConsumer implements ReceiptRecord {
    public final int kind;
    public final w0_2 owner;

    public PoolConsumer(w0_2 owner, int i) {
        this.kind = i;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return w0_2.a(this.owner, (String) obj);
            default:
                // Unboxing throws NullPointerException on a null argument, unlike the String cast
                // in kind 0.
                return w0_2.a(this.owner, ((Boolean) obj).booleanValue());
        }
    }
}
