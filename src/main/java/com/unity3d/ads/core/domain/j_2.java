package com.unity3d.ads.core.domain;

import com.unity3d.ads.UnityAds;
import com.unity3d.ads.adplayer.model.ShowStatus;
import com.unity3d.ads.core.data.model.Listeners;

import functions.OwnerAction;

/**
 * Holds the inputs of one show outcome report for a placement, built by one of two constructors:
 * the first sets index 0 for an error with a message, the second index 1 for a status. invoke()
 * then hands the listeners, placement id and the case-specific values to the matching static
 * method.
 */
public final class j_2 implements OwnerAction {
    // selects the call made by invoke()
    public final int b;
    public final Listeners c;
    public final String d;
    public final Object f;
    public final Object e;

    /**
     * Stores the error in f and the message in e.
     */
    public j_2(Listeners listeners, String placementId, UnityAds.UnityAdsShowError unityAdsShowError, String message) {
        this.b = 0;
        this.c = listeners;
        this.d = placementId;
        this.f = unityAdsShowError;
        this.e = message;
    }

    @Override // functions.OwnerAction
    public final Object invoke() {
        switch (b) {
            case 0:
                return LegacyShowUseCase$showError$1.h(c, d, (UnityAds.UnityAdsShowError) f, (String) e);
            default:
                return LegacyShowUseCase.e(c, d, (ShowStatus) e, (LegacyShowUseCase) f);
        }
    }

    /**
     * Stores the status in e and the use case in f, the reverse of how the first constructor fills
     * these slots, which is why invoke() casts e and f differently in each case.
     */
    public j_2(Listeners listeners, String placementId, ShowStatus showStatus, LegacyShowUseCase legacyShowUseCase) {
        this.b = 1;
        this.c = listeners;
        this.d = placementId;
        this.e = showStatus;
        this.f = legacyShowUseCase;
    }
}
