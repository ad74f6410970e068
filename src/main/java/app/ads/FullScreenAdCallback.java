/*
 * One FullScreenContentCallback serves three ad formats, chosen by offset. Kind 0 casts callback
 * to AppOpenLoadCallback, 1 to InterstitialAdLoader and any other value to RewardedLoadListener. A
 * mismatched pair throws ClassCastException on the first event. Each event takes the owning AdSlot
 * from that loader. Showing notifies parentAd and analytics; dismissal and show failure reset the
 * slot, clear VpnManager's flagAtomic and release the ad reference.
 */
package app.ads;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.FullScreenContentCallback;

import app.ads2.AdBaseView;
import app.base2.ExceptionLogger;
import app.callbacks.VpnAnalytics;
import app.teltetor.VpnManager;
import app.server.ServerSelector;
import app.util.AppUtils;

public final class FullScreenAdCallback extends FullScreenContentCallback {

    public final AdLoadCallback callback;
    /**
     * Chooses the branch in every method: 0 is app-open, 1 interstitial, and every other value
     * rewarded. The value must match the class of callback.
     */
    public final int offset;

    public FullScreenAdCallback(AdLoadCallback adLoadCallback, int i) {
        this.offset = i;
        this.callback = adLoadCallback;
    }

    @Override
    public final void onAdClicked() {

        int adType = this.offset;
        AdLoadCallback callback = this.callback;
        // Every kind forwards the click to ServerSelector.recordAdClick; only the interstitial
        // kind also logs it to analytics.
        switch (adType) {

            case 0:
                super.onAdClicked();
                AppOpenLoadCallback cb1 = (AppOpenLoadCallback) callback;
                AdSlot currentAdHolder = cb1.slot;
                currentAdHolder.toString();
                ServerSelector.recordAdClick();
                return;
            case 1:
                super.onAdClicked();
                InterstitialAdLoader loader = (InterstitialAdLoader) callback;
                AdBaseView adBaseView = loader.adSlot;
                adBaseView.toString();
                int status = ExceptionLogger.DEFAULT_LEVEL;
                ServerSelector.recordAdClick();
                VpnAnalytics.logAdClick(adBaseView);
                return;
            default:
                super.onAdClicked();
                RewardedLoadListener listener = (RewardedLoadListener) callback;
                AdSlot adSlot = listener.owner;
                adSlot.toString();
                ServerSelector.recordAdClick();

        }
    }


    @Override
    public final void onAdDismissedFullScreenContent() {
        int i = this.offset;
        AdLoadCallback callback = this.callback;
        switch (i) {
            case 0:
                super.onAdDismissedFullScreenContent();
                AppOpenLoadCallback cb = (AppOpenLoadCallback) callback;

                AdSlot slot = cb.slot;
                slot.toString();
                int status = ExceptionLogger.DEFAULT_LEVEL;
                // Only AppOpenLoadCallback carries a dismissal listener, so only kind 0 calls one,
                // and it does so before parentAd is notified.
                ListRefreshStep step = cb.listener;
                if (step != null) {
                    step.onAdDismissed(slot);
                }
                // parentAd must be read and notified here, before it is set to null a few lines
                // below; clearing it first would drop the notification.
                AppUtils utils = slot.parentAd;
                if (utils != null) {
                    utils.onEvent(slot);
                }
                VpnManager.getInstance().flagAtomic.set(false);
                // Each dismissal adds one to cacheTime, sets adStatus 5, and clears parentAd and
                // the format's ad reference, so the used ad is not kept in the slot.
                slot.cacheTime += 1;
                slot.adStatus = 5;
                slot.parentAd = null;
                slot.appOpenAd = null;
                // Runs after the reset, so an AdLoadedEvent subscriber reading the slot sees
                // adStatus 5 and no appOpenAd.
                AppOpenLoadCallback.recordDismissal(cb);
                return;
            case 1:
                super.onAdDismissedFullScreenContent();
                InterstitialAdLoader ad2 = (InterstitialAdLoader) callback;

                AdSlot adSlot = ad2.adSlot;
                adSlot.toString();
                AppUtils utils2 = adSlot.parentAd;
                if (utils2 != null) {
                    utils2.onEvent(adSlot);
                }
                VpnManager.getInstance().flagAtomic.set(false);
                adSlot.cacheTime += 1;
                adSlot.adStatus = 5;
                adSlot.parentAd = null;
                adSlot.interstitialAd = null;
                // Hands the loader to InterstitialAdLoader.markLoadStarted after the slot is
                // reset; the rewarded branch has no such follow-up call.
                InterstitialAdLoader.markLoadStarted(ad2);
                return;

            default:
                super.onAdDismissedFullScreenContent();
                RewardedLoadListener listener = (RewardedLoadListener) callback;

                AdSlot adSlot2 = listener.owner;
                adSlot2.toString();
                AppUtils utils3 = adSlot2.parentAd;
                if (utils3 != null) {
                    utils3.onEvent(adSlot2);
                }
                VpnManager.getInstance().flagAtomic.set(false);
                adSlot2.cacheTime += 1;
                adSlot2.adStatus = 5;
                adSlot2.parentAd = null;
                // The rewarded branch clears rewardedAd and ends with the same slot state as the
                // other kinds, without a follow-up call.
                adSlot2.rewardedAd = null;
        }
    }

    @Override
    public final void onAdFailedToShowFullScreenContent(AdError adError) {

        int mode = this.offset;
        AdLoadCallback callback = this.callback;
        switch (mode) {
            case 0:
                super.onAdFailedToShowFullScreenContent(adError);
                AppOpenLoadCallback cb = (AppOpenLoadCallback) callback;

                AdSlot slot = cb.slot;
                slot.toString();
                adError.getMessage();
                slot.getClass();
                // A show failure resets the slot like a dismissal: cacheTime goes up by one,
                // adStatus becomes 5 and the ad is cleared. Analytics gets "code:message", for
                // example "1:<message>" for code 1.
                slot.cacheTime += 1;
                slot.adStatus = 5;
                slot.appOpenAd = null;
                VpnAnalytics.logAdShowFailure(slot, adError.getCode() + ":" + adError.getMessage());
                // Show failure notifies parentAd.onStop instead of onEvent, and still reads it
                // before clearing it.
                AppUtils utils = slot.parentAd;
                if (utils != null) {
                    utils.onStop();
                }
                slot.parentAd = null;
                // Every show-failure branch clears flagAtomic, as every dismissal branch does.
                VpnManager.getInstance().flagAtomic.set(false);
                AppOpenLoadCallback.recordDismissal(cb);
                return;
            case 1:
                super.onAdFailedToShowFullScreenContent(adError);
                InterstitialAdLoader ad2 = (InterstitialAdLoader) callback;

                AdSlot adSlot = ad2.adSlot;
                adSlot.toString();
                adError.getMessage();
                adSlot.getClass();
                adSlot.cacheTime += 1;
                adSlot.adStatus = 5;
                adSlot.interstitialAd = null;
                VpnAnalytics.logAdShowFailure(adSlot, adError.getCode() + ":" + adError.getMessage());
                AppUtils utils2 = adSlot.parentAd;
                if (utils2 != null) {
                    utils2.onStop();
                }
                adSlot.parentAd = null;
                VpnManager.getInstance().flagAtomic.set(false);
                // Like dismissal, the interstitial kind passes its loader to markLoadStarted once
                // the slot is reset.
                InterstitialAdLoader.markLoadStarted(ad2);
                return;
            default:
                super.onAdFailedToShowFullScreenContent(adError);
                RewardedLoadListener listener = (RewardedLoadListener) callback;

                AdSlot adSlot2 = listener.owner;
                adSlot2.toString();
                adError.getMessage();
                int value = ExceptionLogger.DEFAULT_LEVEL;
                adSlot2.getClass();
                adSlot2.cacheTime = adSlot2.cacheTime + 1;
                adSlot2.adStatus = 5;
                adSlot2.rewardedAd = null;
                VpnAnalytics.logAdShowFailure(adSlot2, adError.getCode() + ":" + adError.getMessage());
                AppUtils utils3 = adSlot2.parentAd;
                if (utils3 != null) {
                    utils3.onStop();
                }
                adSlot2.parentAd = null;
                VpnManager.getInstance().flagAtomic.set(false);
        }
    }

    @Override
    public final void onAdImpression() {
        int index = this.offset;
        AdLoadCallback callback = this.callback;
        // Impressions change no slot state in any kind; parentAd notification and show analytics
        // happen in onAdShowedFullScreenContent.
        switch (index) {
            case 0:
                super.onAdImpression();
                AppOpenLoadCallback cb = (AppOpenLoadCallback) callback;

                AdSlot slot = cb.slot;
                slot.toString();
                int status = ExceptionLogger.DEFAULT_LEVEL;
                return;
            case 1:
                super.onAdImpression();
                InterstitialAdLoader ad2 = (InterstitialAdLoader) callback;

                AdBaseView adBaseView = ad2.adSlot;
                adBaseView.toString();
                return;
            default:
                super.onAdImpression();
                RewardedLoadListener listener = (RewardedLoadListener) callback;

                AdSlot adSlot = listener.owner;
                adSlot.toString();
        }
    }

    @Override
    public final void onAdShowedFullScreenContent() {
        int status = this.offset;
        AdLoadCallback callback = this.callback;
        // Every kind notifies parentAd.onPause when it is set and logs the show to analytics; the
        // slot keeps its ad until dismissal or failure.
        switch (status) {
            case 0:
                super.onAdShowedFullScreenContent();
                AppOpenLoadCallback cb = (AppOpenLoadCallback) callback;

                AdBaseView slot = cb.slot;
                slot.toString();
                AppUtils utils = slot.parentAd;
                if (utils != null) {
                    utils.onPause();
                }
                VpnAnalytics.logAdShow(slot);
                return;
            case 1:
                super.onAdShowedFullScreenContent();
                InterstitialAdLoader ad2 = (InterstitialAdLoader) callback;

                AdBaseView adBaseView = ad2.adSlot;
                adBaseView.toString();
                AppUtils utils2 = adBaseView.parentAd;
                if (utils2 != null) {
                    utils2.onPause();
                }
                VpnAnalytics.logAdShow(adBaseView);
                return;
            default:
                super.onAdShowedFullScreenContent();
                RewardedLoadListener listener = (RewardedLoadListener) callback;

                AdBaseView adSlot = listener.owner;
                adSlot.toString();
                int value = ExceptionLogger.DEFAULT_LEVEL;
                AppUtils utils3 = adSlot.parentAd;
                if (utils3 != null) {
                    utils3.onPause();
                }
                VpnAnalytics.logAdShow(adSlot);

        }
    }
}
