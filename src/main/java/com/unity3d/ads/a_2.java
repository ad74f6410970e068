/*
 * Packages a deferred no-argument call on a banner, interstitial or rewarded ad object, so it can
 * be passed around as an OwnerAction and run later through invoke().
 */
package com.unity3d.ads;

import functions.OwnerAction;

public final class a_2 implements OwnerAction {
    // selects the call made by invoke()
    public final int b;
    public final Object c;

    /**
     * Any index other than 0 or 1 routes to the rewarded-ad call, so target must then be a
     * RewardedAd or invoke() throws ClassCastException.
     */
    public a_2(Object target, int index) {
        this.b = index;
        this.c = target;
    }

    @Override // functions.OwnerAction
    public final Object invoke() {
        switch (b) {
            case 0:
                return BannerAd$1$1$2.b((BannerAd) c);
            case 1:
                return InterstitialAd$1$1$2.b((InterstitialAd) c);
            default:
                return RewardedAd$1$1$2.b((RewardedAd) c);
        }
    }
}
