// Stand-in for Google Mobile Ads (not served here): an interstitial ad: load answers with a placeholder on the main thread; show opens it as a
// full-screen dialog over the activity (see internal.PlaceholderAds).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.internal.PlaceholderAds;

public final class InterstitialAd {
    private final PlaceholderAds.FullScreen screen;
    private final ResponseInfo responseInfo;

    private InterstitialAd(String adUnitId, ResponseInfo responseInfo) {
        this.screen = new PlaceholderAds.FullScreen(adUnitId);
        this.responseInfo = responseInfo;
    }

    public static void load(Context context, final String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        PlaceholderAds.load(context, adUnitId, callback, info -> new InterstitialAd(adUnitId, info));
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        screen.callback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        screen.paidListener = listener;
    }

    public void show(Activity activity) {
        screen.show(activity, null);
    }
}
