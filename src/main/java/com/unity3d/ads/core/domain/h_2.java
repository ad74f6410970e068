/*
 * Deferred call on one AdObject: index 0 runs HandleInvocationsFromAdViewer.b, 1 runs S and any
 * other value runs Q, each given only the ad object.
 */
package com.unity3d.ads.core.domain;

import com.unity3d.ads.core.data.model.AdObject;

import functions.OwnerAction;

public final class h_2 implements OwnerAction {
    // selects the call made by invoke()
    public final int b;
    public final AdObject c;

    public h_2(AdObject adObject, int index) {
        this.b = index;
        this.c = adObject;
    }

    @Override // functions.OwnerAction
    public final Object invoke() {
        switch (b) {
            case 0:
                return HandleInvocationsFromAdViewer.b(c);
            case 1:
                return HandleInvocationsFromAdViewer.S(c);
            default:
                return HandleInvocationsFromAdViewer.Q(c);
        }
    }
}
