/*
 * Binds an owner and a selector so that invoke(v) casts v and passes it, with the owner, to one of
 * two static calls.
 */
package app.dispatch5;

import com.chartboost.sdk.impl.fl_2;
import com.chartboost.sdk.impl.y6;
import com.chartboost.sdk.impl.z7_2;

import functions.ReceiptRecord;

public final class IndexedFunction implements ReceiptRecord {
    public final int selector;
    public final y6 owner;
    public  IndexedFunction(y6 owner, int selector) {
        this.selector= selector;
        this.owner= owner;
    }

    @Override
    public final Object invoke(Object v) {
        switch (this.selector) {
            case 0: return z7_2.b(this.owner, (fl_2.a_2) v);
            // Every selector other than 0 lands here, and for both branches an argument of the
            // wrong type throws ClassCastException.
            default: return z7_2.a(this.owner, (fl_2.a_2) v);
        }
    }
}
