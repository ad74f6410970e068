package app.ads;

import app.ads2.AdBaseView;

import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardedAd;

/**
 * Holds at most one loaded ad object for each ad format this slot can carry.
 */
public final class AdSlot extends AdBaseView {
    public AppOpenAd appOpenAd;
    public InterstitialAd interstitialAd;
    public RewardedAd rewardedAd;
    public NativeAd nativeAd;
}
