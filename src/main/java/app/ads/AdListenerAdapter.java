/*
 * Turns ads SDK AdListener events for one AdSlot into slot field updates, notifications and
 * analytics. Each event first updates the slot. It then calls the same AppUtils method on
 * callbacks and afterwards on the slot's parentAd, skipping either one when it is null. A load
 * calls onResume, a load failure onStart, an impression onPause and a close onEvent. Clicks go
 * only to ServerSelector.recordAdClick and analytics.
 */
package app.ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

import app.base2.ExceptionLogger;
import app.callbacks.VpnAnalytics;
import app.teltetor.VpnManager;
import app.server.ServerSelector;
import app.util.AppUtils;

public class AdListenerAdapter extends AdListener {
    public final AdSlot slot;
    /**
     * The constructor does not set it, so it stays null until assigned elsewhere; every event
     * checks it before use.
     */
    public AppUtils callbacks;

    public AdListenerAdapter(AdSlot slot) {

        this.slot = slot;
    }

    @Override
    public final void onAdClicked() {
        super.onAdClicked();
        AdSlot adSlot = this.slot;
        adSlot.toString();
        ServerSelector.recordAdClick();
        VpnAnalytics.logAdClick(adSlot);
    }

    @Override
    public final void onAdClosed() {
        super.onAdClosed();
        AdSlot adSlot = this.slot;
        adSlot.toString();
        AppUtils utils = this.callbacks;
        if (utils != null) {
            utils.onEvent(adSlot);
        }
        // On close, only slots with adType 2 also notify parentAd, clear VpnManager's flagAtomic
        // and add one to cacheTime; other types stop after callbacks.
        if (adSlot.adType == 2) {
            AppUtils utils2 = adSlot.parentAd;
            if (utils2 != null) {
                utils2.onEvent(adSlot);
            }
            VpnManager.getInstance().flagAtomic.set(false);
        }
        if (adSlot.adType == 2) {
            adSlot.cacheTime += 1;
        }
    }

    @Override
    public final void onAdFailedToLoad(LoadAdError loadAdError) {
        super.onAdFailedToLoad(loadAdError);
        AdSlot slot = this.slot;
        String adName = slot.adName;
        loadAdError.toString();
        // A failed load sets adStatus 3 and stamps lastShownTime. adPlacement keeps a
        // space-separated "code message" while analytics gets the colon form, so code 3 with
        // message "No fill" gives "3 No fill" and "3:No fill".
        slot.adStatus = 3;
        slot.lastShownTime = System.currentTimeMillis();
        slot.adPlacement = loadAdError.getCode() + " " + loadAdError.getMessage();
        AppUtils utils = this.callbacks;
        if (utils != null) {
            utils.onStart();
        }
        AppUtils utils2 = slot.parentAd;
        if (utils2 != null) {
            utils2.onStart();
        }
        VpnAnalytics.logAdLoadFailure(slot, loadAdError.getCode() + ":" + loadAdError.getMessage());
    }

    @Override
    public final void onAdImpression() {
        super.onAdImpression();
        AdSlot slot = this.slot;
        slot.toString();
        AppUtils utils = this.callbacks;
        if (utils != null) {
            utils.onPause();
        }
        AppUtils utils2 = slot.parentAd;
        if (utils2 != null) {
            utils2.onPause();
        }
        // Every impression adds one to cacheTime, whatever the adType.
        slot.cacheTime += 1;
        VpnAnalytics.logAdShow(slot);
    }

    @Override
    public final void onAdLoaded() {
        super.onAdLoaded();
        AdSlot slot = this.slot;
        slot.toString();
        // A successful load sets adStatus 2 and records the load time in expireTime.
        slot.adStatus = 2;
        slot.expireTime = System.currentTimeMillis();
        AppUtils utils = this.callbacks;
        if (utils != null) {
            utils.onResume();
        }
        AppUtils utils2 = slot.parentAd;
        if (utils2 != null) {
            utils2.onResume();
        }
        VpnAnalytics.logAdLoadSuccess(slot);
    }

    @Override
    public final void onAdOpened() {
        super.onAdOpened();
        int base2 = ExceptionLogger.DEFAULT_LEVEL;
        AppUtils utils = this.slot.parentAd;
    }
}
