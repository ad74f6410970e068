/*
 * Runnable that delivers a load failure, given as a Throwable, to a LoadListener through the
 * interstitial or rewarded load helper, so the report can be posted to another thread and run
 * there.
 */
package com.unity3d.ads;

public final class b_2 implements Runnable {
    // selects the call made by run()
    public final int b;
    public final LoadListener c;
    public final Throwable d;

    /**
     * Index 0 uses the interstitial helper; every other value, negative ones included, falls to
     * the rewarded helper.
     */
    public b_2(LoadListener loadListener, Throwable error, int index) {
        this.b = index;
        this.c = loadListener;
        this.d = error;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (b) {
            case 0:
                InterstitialAd$Companion$load$1.h(c, d);
                return;
            default:
                RewardedAd$Companion$load$1.h(c, d);
                return;
        }
    }
}
