package ads;

import android.app.Activity;
import android.content.Context;

import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;

import adloader.AdLoader;
import app.ads2.AdBaseView;
import app.core2.TaggedHolder;

/**
 * A LevelPlay interstitial slot (adType 2, adSubtype 3) of AdLoader. Each load makes a new
 * LevelPlay ad whose listener, a TaggedHolder of kind 26 holding this slot, records the outcome on
 * the slot.
 */
public final class InterstitialAd extends AdBaseView implements AdLoader.Slot {
    public LevelPlayInterstitialAd levelPlayAd;

    public InterstitialAd(String adUnitId, String adName, int level) {
        this.adType = 2;
        this.adSubtype = 3;
        this.adTag = adUnitId;
        this.adName = adName;
        this.level = level;
    }

    @Override
    public final void load(Context context) {
        LevelPlayInterstitialAd ad = new LevelPlayInterstitialAd(adTag);
        ad.setListener(new TaggedHolder(26, this, null));
        levelPlayAd = ad;
        ad.loadAd();
    }

    @Override
    public final boolean isReady() {
        return levelPlayAd != null && levelPlayAd.isAdReady();
    }

    @Override
    public final void show(Activity activity) {
        levelPlayAd.showAd(activity);
    }
}
