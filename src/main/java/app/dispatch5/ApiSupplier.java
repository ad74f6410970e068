/*
 * Keeps an od_2 instance and a kind code so that invoke can later hand the instance to one of
 * sixteen static methods of od_2, one per code.
 */
package app.dispatch5;

import com.chartboost.sdk.impl.od_2;

import app.callback.OwnerAction;

public final class ApiSupplier implements OwnerAction {
    /**
     * Codes 0 to 14 each map to their own method, while 15 or any value outside that range, such
     * as -1, goes to p.
     */
    public final int kind;
    public final od_2 api;

    public ApiSupplier(od_2 apiCore, int executor) {
        this.kind = executor;
        this.api = apiCore;
    }

    @Override // app.callback.OwnerAction
    public final Object invoke() {
        // The order is not alphabetical: 0 goes to l and 6 goes to a, so a new case must be
        // checked against this table and not against letter order.
        switch (this.kind) {
            case 0:
                return od_2.l(this.api);
            case 1:
                return od_2.k(this.api);
            case 2:
                return od_2.o(this.api);
            case 3:
                return od_2.n(this.api);
            case 4:
                return od_2.m(this.api);
            case 5:
                return od_2.f(this.api);
            case 6:
                return od_2.a(this.api);
            case 7:
                return od_2.c(this.api);
            case 8:
                return od_2.j(this.api);
            case 9:
                return od_2.i(this.api);
            case 10:
                return od_2.h(this.api);
            case 11:
                return od_2.g(this.api);
            case 12:
                return od_2.e(this.api);
            case 13:
                return od_2.d(this.api);
            case 14:
                return od_2.b(this.api);
            default:
                return od_2.p(this.api);
        }
    }
}
