/*
 * Deferred call that gives a Listeners set and a name string to one of four LegacyShowUseCase
 * static methods, c, d, a or b, chosen by index 0, 1, 2 or any other value.
 */
package com.unity3d.ads.core.domain;

import com.unity3d.ads.core.data.model.Listeners;

import functions.OwnerAction;

public final class i_2 implements OwnerAction {
    // selects the call made by invoke()
    public final int b;
    public final Listeners c;
    public final String d;

    /**
     * name is stored as given, so a null reaches the chosen method unchanged.
     */
    public i_2(Listeners listeners, String name, int index) {
        this.b = index;
        this.c = listeners;
        this.d = name;
    }

    @Override // functions.OwnerAction
    public final Object invoke() {
        switch (b) {
            case 0:
                return LegacyShowUseCase.c(c, d);
            case 1:
                return LegacyShowUseCase.d(c, d);
            case 2:
                return LegacyShowUseCase.a(c, d);
            default:
                return LegacyShowUseCase.b(c, d);
        }
    }
}
