/*
 * Records the result of a rewarded ad load started by AdManager.loadAd2 on the owner slot, which
 * must be set before the load starts. Failure and success both update status and timestamps that
 * loadAd2 reads.
 */
package app.ads;

import app.callbacks.VpnAnalytics;
import app.util.AppUtils;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public final class RewardedLoadListener extends RewardedAdLoadCallback {
    public AdSlot owner;

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        // Status 3 and the lastShownTime stamp let loadAd2 retry 30 s later. adPlacement holds the
        // code and message: code 3 with message m gives "3:m".
        AdSlot view = owner;
        view.adStatus = 3;
        view.lastShownTime = System.currentTimeMillis();
        view.adPlacement = adError.getCode() + ":" + adError.getMessage();
        VpnAnalytics.logAdLoadFailure(view, view.adPlacement);
        adError.getMessage();
        view.toString();
    }

    @Override
    public void onAdLoaded(RewardedAd rewardedAd) {
        AdSlot view = owner;
        view.toString();
        // The mediation adapter class name is matched against network names in this order, and the
        // first substring found wins; a null name or no match gives "admob".
        String str = rewardedAd.getResponseInfo().getMediationAdapterClassName();
        if (str == null) {
            str = "";
        }
        String adMediationType;
        if (str.contains("vungle")) {
            adMediationType = "vungle";
        } else if (str.contains("liftoff")) {
            adMediationType = "liftoff";
        } else if (str.contains("adcolony")) {
            adMediationType = "adcolony";
        } else if (str.contains("applovin")) {
            adMediationType = "applovin";
        } else if (str.contains("chartboost")) {
            adMediationType = "chartboost";
        } else if (str.contains("ironsource")) {
            adMediationType = "ironsource";
        } else if (str.contains("facebook")) {
            adMediationType = "facebook";
        } else if (str.contains("unity")) {
            adMediationType = "unity";
        } else if (str.contains("inmobi")) {
            adMediationType = "inmobi";
        } else {
            adMediationType = "admob";
        }
        view.adMediationType = adMediationType;
        view.rewardedAd = rewardedAd;
        // Loaded rewarded ads get status 2, whether AdMob-served or from another network.
        view.adStatus = 2;
        // Load time from which the one-hour reuse window in loadAd2 and hasUsableAd is counted.
        view.expireTime = System.currentTimeMillis();
        // A listener that showAd already attached to the slot is told through onResume that the ad
        // is ready.
        AppUtils showCallback = view.parentAd;
        if (showCallback != null) {
            showCallback.onResume();
        }
        VpnAnalytics.logAdLoadSuccess(view);
        // The full-screen callback is attached after the slot has been updated.
        rewardedAd.setFullScreenContentCallback(new FullScreenAdCallback(this, 2));
    }
}
