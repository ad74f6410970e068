/*
 * Dispatches like the no-argument table over HandleInvocationsFromAdViewer, but each target method
 * also receives an AdObject: invoke() passes d and c, in that order, to one of 19 static methods
 * picked by index.
 */
package com.unity3d.ads.core.domain;

import com.unity3d.ads.core.data.model.AdObject;

import functions.OwnerAction;

public final class g implements OwnerAction {
    // selects the call made by invoke()
    public final int b;
    /**
     * The ad object passed as the first argument to every selected method.
     */
    public final AdObject d;
    public final HandleInvocationsFromAdViewer c;

    /**
     * Convenience constructor fixed at index 18, which lands in the default branch and calls Y;
     * its parameter order, ad object first, is the reverse of the general constructor below.
     */
    public g(AdObject adObject, HandleInvocationsFromAdViewer handleInvocationsFromAdViewer) {
        this.b = 18;
        this.d = adObject;
        this.c = handleInvocationsFromAdViewer;
    }

    @Override // functions.OwnerAction
    public final Object invoke() {
        // Indexes 0 to 17 each select one method; 18 and any other value call Y.
        switch (b) {
            case 0:
                return HandleInvocationsFromAdViewer.k(d, c);
            case 1:
                return HandleInvocationsFromAdViewer.b0(d, c);
            case 2:
                return HandleInvocationsFromAdViewer.q(d, c);
            case 3:
                return HandleInvocationsFromAdViewer.f(d, c);
            case 4:
                return HandleInvocationsFromAdViewer.l(d, c);
            case 5:
                return HandleInvocationsFromAdViewer.t(d, c);
            case 6:
                return HandleInvocationsFromAdViewer.d(d, c);
            case 7:
                return HandleInvocationsFromAdViewer.i(d, c);
            case 8:
                return HandleInvocationsFromAdViewer.Z(d, c);
            case 9:
                return HandleInvocationsFromAdViewer.n(d, c);
            case 10:
                return HandleInvocationsFromAdViewer.U(d, c);
            case 11:
                return HandleInvocationsFromAdViewer.u(d, c);
            case 12:
                return HandleInvocationsFromAdViewer.X(d, c);
            case 13:
                return HandleInvocationsFromAdViewer.K(d, c);
            case 14:
                return HandleInvocationsFromAdViewer.a(d, c);
            case 15:
                return HandleInvocationsFromAdViewer.c(d, c);
            case 16:
                return HandleInvocationsFromAdViewer.F(d, c);
            case 17:
                return HandleInvocationsFromAdViewer.W(d, c);
            default:
                return HandleInvocationsFromAdViewer.Y(d, c);
        }
    }

    /**
     * General constructor taking the handler first and the ad object second, with an explicit
     * index.
     */
    public g(HandleInvocationsFromAdViewer handleInvocationsFromAdViewer, AdObject adObject, int index) {
        this.b = index;
        this.c = handleInvocationsFromAdViewer;
        this.d = adObject;
    }
}
