/*
 * Hands one argument to an xl_2.a overload together with the stored owner: kind 0 casts it to wb_2
 * and any other kind to Throwable, so each instance serves exactly one of the two paths.
 */
package app.dispatch5;

import com.chartboost.sdk.impl.wb_2;
import com.chartboost.sdk.impl.xl_2;

import callbacks.ReceiptRecord;

public final class EventConsumer implements ReceiptRecord {
    public final int kind;
    public final xl_2 owner;

    public EventConsumer(xl_2 owner, int i) {
        this.kind = i;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return xl_2.a(this.owner, (wb_2) obj);
            default:
                return xl_2.a(this.owner, (Throwable) obj);
        }
    }
}
