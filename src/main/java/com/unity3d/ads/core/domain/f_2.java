/*
 * Binds one HandleInvocationsFromAdViewer and an index, so a chosen static handler method can be
 * run later with no arguments through invoke(). Each index from 0 to 21 names a distinct method
 * and every other index falls to o, so 23 different handlers share this one class.
 */
package com.unity3d.ads.core.domain;

import functions.OwnerAction;

public final class f_2 implements OwnerAction {
    // selects the call made by invoke()
    public final int b;
    public final HandleInvocationsFromAdViewer c;

    /**
     * The handler is stored once and passed to whichever method index selects; invoking the same
     * instance again runs that same method again.
     */
    public f_2(HandleInvocationsFromAdViewer handleInvocationsFromAdViewer, int index) {
        this.b = index;
        this.c = handleInvocationsFromAdViewer;
    }

    @Override // functions.OwnerAction
    public final Object invoke() {
        // b is final, so a given instance always dispatches to the same method.
        switch (b) {
            case 0:
                return HandleInvocationsFromAdViewer.T(c);
            case 1:
                return HandleInvocationsFromAdViewer.C(c);
            case 2:
                return HandleInvocationsFromAdViewer.h(c);
            case 3:
                return HandleInvocationsFromAdViewer.x(c);
            case 4:
                return HandleInvocationsFromAdViewer.R(c);
            case 5:
                return HandleInvocationsFromAdViewer.O(c);
            case 6:
                return HandleInvocationsFromAdViewer.A(c);
            case 7:
                return HandleInvocationsFromAdViewer.V(c);
            case 8:
                return HandleInvocationsFromAdViewer.a0(c);
            case 9:
                return HandleInvocationsFromAdViewer.P(c);
            case 10:
                return HandleInvocationsFromAdViewer.L(c);
            case 11:
                return HandleInvocationsFromAdViewer.e(c);
            case 12:
                return HandleInvocationsFromAdViewer.J(c);
            case 13:
                return HandleInvocationsFromAdViewer.E(c);
            case 14:
                return HandleInvocationsFromAdViewer.M(c);
            case 15:
                return HandleInvocationsFromAdViewer.D(c);
            case 16:
                return HandleInvocationsFromAdViewer.I(c);
            case 17:
                return HandleInvocationsFromAdViewer.G(c);
            case 18:
                return HandleInvocationsFromAdViewer.s(c);
            case 19:
                return HandleInvocationsFromAdViewer.z(c);
            case 20:
                return HandleInvocationsFromAdViewer.w(c);
            case 21:
                return HandleInvocationsFromAdViewer.B(c);
            // Covers 22 and any value outside 0 to 21, negative ones included.
            default:
                return HandleInvocationsFromAdViewer.o(c);
        }
    }
}
