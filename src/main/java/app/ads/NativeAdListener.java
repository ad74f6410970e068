/*
 * Receives native ads from the loader built in AdManager.loadAd2 and stores each one in its slot,
 * replacing any earlier ad.
 */
package app.ads;

import com.google.android.gms.ads.nativead.NativeAd;

public final class NativeAdListener extends AdListenerAdapter implements NativeAd.OnNativeAdLoadedListener {

    public NativeAdListener(AdSlot adSlot) {
        super(adSlot);
    }

    @Override
    public void onNativeAdLoaded(NativeAd nativeAd) {
        slot.nativeAd = nativeAd;
    }
}
