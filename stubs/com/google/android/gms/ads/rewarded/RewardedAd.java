// Stand-in for Google Mobile Ads (not served here): a rewarded ad: load answers with a placeholder on the main thread; show opens it as a
// full-screen dialog over the activity (see internal.PlaceholderAds), and closing it, as after watching, earns
// the reward (1 "reward") before the dismissal is reported.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.internal.PlaceholderAds;

public final class RewardedAd {
    private static final RewardItem REWARD = new RewardItem() {
        @Override
        public int getAmount() {
            return 1;
        }

        @Override
        public String getType() {
            return "reward";
        }
    };

    private final PlaceholderAds.FullScreen screen;
    private final ResponseInfo responseInfo;

    private RewardedAd(String adUnitId, ResponseInfo responseInfo) {
        this.screen = new PlaceholderAds.FullScreen(adUnitId);
        this.responseInfo = responseInfo;
    }

    public static void load(Context context, final String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        PlaceholderAds.load(context, adUnitId, callback, info -> new RewardedAd(adUnitId, info));
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        screen.callback = callback;
    }

    public void show(Activity activity, final OnUserEarnedRewardListener listener) {
        screen.show(activity, () -> {
            if (listener != null) {
                listener.onUserEarnedReward(REWARD);
            }
        });
    }
}
