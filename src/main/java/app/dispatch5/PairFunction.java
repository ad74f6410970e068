/*
 * Combines four untyped arguments by casting them to the parameter types of one of two static
 * factories: kind 0 calls s1_2.a with nk, pk_2.b_2, SessionConfigs and p8_2, and any other kind
 * calls y7_2.a with c8_2, rk_2, ValueSource and y3_2.b_2.
 */
package app.dispatch5;

import com.chartboost.sdk.impl.c8_2;
import com.chartboost.sdk.impl.nk;
import com.chartboost.sdk.impl.p8_2;
import com.chartboost.sdk.impl.pk_2;
import com.chartboost.sdk.impl.rk_2;
import com.chartboost.sdk.impl.s1_2;
import com.chartboost.sdk.impl.y3_2;
import com.chartboost.sdk.impl.y7_2;

import session.SessionConfigs;
import source.ValueSource;

import callbacks.PairFunctionInterface;

public final class PairFunction implements PairFunctionInterface {
    public final int kind;

    public PairFunction(int i) {
        this.kind = i;
    }

    @Override
    public final Object combine(Object obj, Object obj2, Object obj3, Object obj4) {
        switch (this.kind) {
            case 0:
                return s1_2.a((nk) obj, (pk_2.b_2) obj2, (SessionConfigs) obj3, (p8_2) obj4);
            default:
                return y7_2.a((c8_2) obj, (rk_2) obj2, (ValueSource) obj3, (y3_2.b_2) obj4);
        }
    }
}
