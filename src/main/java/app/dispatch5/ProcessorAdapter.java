/*
 * Feeds a pb_2 argument, with the stored g0_2 and p1_2, to one of six static g0_2 methods chosen
 * by kind and returns that method's result. Kinds 0, 1, 4 and the default pass the p1_2 first
 * while kinds 2 and 3 pass the g0_2 first, so same-named methods differ only in argument order.
 * The two constructors accept the same values in either order and store them identically.
 */
package app.dispatch5;

import com.chartboost.sdk.impl.g0_2;
import com.chartboost.sdk.impl.p1_2;
import com.chartboost.sdk.impl.pb_2;

import callbacks.ReceiptRecord;

public final class ProcessorAdapter implements ReceiptRecord {
    public final g0_2 first;
    public final p1_2 second;
    public final int kind;

    public ProcessorAdapter(g0_2 helper, p1_2 context, int i) {
        this.kind = i;
        this.first = helper;
        this.second = context;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return g0_2.b(this.second, this.first, (pb_2) obj);
            case 1:
                return g0_2.c(this.second, this.first, (pb_2) obj);
            case 2:
                return g0_2.b(this.first, this.second, (pb_2) obj);
            case 3:
                return g0_2.a(this.first, this.second, (pb_2) obj);
            case 4:
                return g0_2.d(this.second, this.first, (pb_2) obj);
            default:
                return g0_2.a(this.second, this.first, (pb_2) obj);
        }
    }

    public ProcessorAdapter(p1_2 context, g0_2 helper, int i) {
        this.kind = i;
        this.second = context;
        this.first = helper;
    }
}
