// Stand-in for Google Mobile Ads (not served here): a loaded native ad; the placeholder has no assets.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.ResponseInfo;

public final class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    private final ResponseInfo responseInfo;

    public NativeAd(ResponseInfo responseInfo) {
        this.responseInfo = responseInfo;
    }
}
