/*
 * Holds a q1_2 and a ki_2 with a selector, and invoke() passes both in the same order to bh_2.b or
 * bh_2.a.
 */
package app.dispatch5;

import com.chartboost.sdk.impl.bh_2;
import com.chartboost.sdk.impl.ki_2;
import com.chartboost.sdk.impl.q1_2;

import functions.OwnerAction;

public final class SwitchSupplier implements OwnerAction {
    public final int selector;
    public final q1_2 query;
    public final ki_2 settings;
    public SwitchSupplier(q1_2 q, ki_2 s, int selector) {
        this.selector = selector;
        this.query= q;
        this.settings=s;
    }

    @Override
    public final Object invoke() {
        switch (this.selector) {
            case 0: return bh_2.b(this.query,this.settings);
            // Every selector except 0 calls bh_2.a.
            default: return bh_2.a(this.query,this.settings);
        }
    }
}
