/*
 * Maps a kind fixed at construction to one of thirty no-argument static methods across chartboost
 * impl classes and returns that method's result; the kind is its only state. Cases 0 to 28 are
 * grouped by class in alphabetical order of class name, and anything else, negatives included,
 * reaches s1_2.y.
 */
package app.dispatch5;

import com.chartboost.sdk.impl.hj_2;
import com.chartboost.sdk.impl.i2_2;
import com.chartboost.sdk.impl.k_2;
import com.chartboost.sdk.impl.kl_2;
import com.chartboost.sdk.impl.l0_2;
import com.chartboost.sdk.impl.l6;
import com.chartboost.sdk.impl.n1_2;
import com.chartboost.sdk.impl.nh_2;
import com.chartboost.sdk.impl.ni_2;
import com.chartboost.sdk.impl.o_2;
import com.chartboost.sdk.impl.od_2;
import com.chartboost.sdk.impl.oj_2;
import com.chartboost.sdk.impl.q9_2;
import com.chartboost.sdk.impl.qg_2;
import com.chartboost.sdk.impl.r4;
import com.chartboost.sdk.impl.re_2;
import com.chartboost.sdk.impl.s1_2;

import callbacks.OwnerAction;

public final class StaticSupplierTable implements OwnerAction {
    /**
     * Index into the table below; because the default catches every unlisted value, a wrong kind
     * silently returns s1_2.y's result instead of failing.
     */
    public final int kind;

    public StaticSupplierTable(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return hj_2.b();
            case 1:
                return i2_2.d();
            case 2:
                return k_2.c();
            // Kinds 2 to 4 call k_2 in the order c, a, b rather than alphabetically.
            case 3:
                return k_2.a();
            case 4:
                return k_2.b();
            case 5:
                return kl_2.c();
            case 6:
                return l0_2.s();
            case 7:
                return l0_2.t();
            case 8:
                return l0_2.u();
            case 9:
                return l6.b();
            case 10:
                return n1_2.m();
            case 11:
                return n1_2.q();
            case 12:
                return n1_2.n();
            case 13:
                return nh_2.c();
            case 14:
                return ni_2.f();
            case 15:
                return o_2.c();
            case 16:
                return od_2.b();
            case 17:
                return oj_2.a();
            case 18:
                return q9_2.Z();
            case 19:
                return qg_2.h();
            case 20:
                return r4.a();
            case 21:
                return re_2.a();
            // Kinds 22 to 29 all read s1_2 but in no name order: T, z, W, V, R, U, S, then y for
            // the default.
            case 22:
                return s1_2.T();
            case 23:
                return s1_2.z();
            case 24:
                return s1_2.W();
            case 25:
                return s1_2.V();
            case 26:
                return s1_2.R();
            case 27:
                return s1_2.U();
            case 28:
                return s1_2.S();
            // Adding a case with a new number leaves the others intact, but renumbering an
            // existing case changes what any holder of that kind receives.
            default:
                return s1_2.y();
        }
    }
}
