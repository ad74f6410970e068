/*
 * Holds one loaded ad in any of four formats plus the activity it is shown over. The status and
 * counter fields that the ad callbacks update come from AdBaseView.
 */
package app.ads;

import android.app.Activity;

import app.ads2.AdBaseView;

import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardedAd;

import java.lang.ref.WeakReference;

public final class AdSlot extends AdBaseView {
    // The splash's slot, created on first use by SplashRunnable.
    public static AdSlot instance;
    /**
     * Created on the first getDefault call; the method is synchronized, so concurrent first calls
     * share one instance, separate from instance.
     */
    private static AdSlot defaultSlot;

    public AppOpenAd appOpenAd;
    public InterstitialAd interstitialAd;
    public RewardedAd rewardedAd;
    public NativeAd nativeAd;
    // The activity this slot's ad is shown over.
    public WeakReference<Activity> hostRef;

    public AdSlot() {
    }

    public AdSlot(int adType) {
        this.adType = adType;
    }

    public static synchronized AdSlot getDefault() {
        if (defaultSlot == null) {
            defaultSlot = new AdSlot();
        }
        return defaultSlot;
    }

    /**
     * Replaces any earlier host; the weak reference does not keep the activity alive, so get() may
     * return null.
     */
    public final void attach(Activity activity) {
        hostRef = new WeakReference<>(activity);
    }
}
