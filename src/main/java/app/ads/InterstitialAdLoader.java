/*
 * Receives the result of one interstitial load and writes it into the slot held in adSlot, which
 * must be set before the SDK calls back. On success the slot gets the ad, a network label, status
 * 2 and a timestamp; its parentAd hears onResume; and paid-event and full-screen callbacks are
 * attached. On failure the slot gets status 3 and a code:message text, and parentAd hears onStart.
 */
package app.ads;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.fenrivel.haloswan.SwanApplication;

import app.ads2.AdBaseView;
import app.adapter.TaggedAdapter;
import app.callbacks.VpnAnalytics;
import app.util.AppUtils;
import org.greenrobot.eventbus.EventBus;
import pay.model.AdLoadedEvent;

public final class InterstitialAdLoader extends InterstitialAdLoadCallback  {

    public AdSlot adSlot;




    /**
     * Stamps the slot's impressionCount with the current time and posts an AdLoadedEvent on the
     * default EventBus; the loader's adSlot must already be non-null.
     */
    public static void markLoadStarted(InterstitialAdLoader loader) {
        loader.adSlot.impressionCount = System.currentTimeMillis();
        EventBus.getDefault().post(new AdLoadedEvent());
    }


    @Override
    public final void onAdLoaded(InterstitialAd ad) {
        AdSlot slot = adSlot;
        slot.toString();

        SwanApplication.getInstance().getClass();
        String mediationAdapterClassName = ad.getResponseInfo().getMediationAdapterClassName();
        // A null adapter class name becomes empty text, which matches none of the tests below and
        // so is labelled admob.
        String lowerCase = mediationAdapterClassName != null ? mediationAdapterClassName : "";
        boolean contains = lowerCase.contains("vungle");
        String network = "vungle";
        // The substring tests run in this order and the first hit wins, so a name containing both
        // liftoff and unity is labelled liftoff; matching is case-sensitive on the name as
        // returned.
        if (!contains) {
            if (lowerCase.contains("liftoff")) {
                network = "liftoff";
            } else if (lowerCase.contains("adcolony")) {
                network = "adcolony";
            } else if (lowerCase.contains("applovin")) {
                network = "applovin";
            } else if (lowerCase.contains("chartboost")) {
                network = "chartboost";
            } else if (lowerCase.contains("ironsource")) {
                network = "ironsource";
            } else if (lowerCase.contains("facebook")) {
                network = "facebook";
            } else if (lowerCase.contains("meta")) {
                network = "meta";
            } else if (lowerCase.contains("unity")) {
                network = "unity";
            } else if (lowerCase.contains("inmobi")) {
                network = "inmobi";
            } else {
                network = "admob";
            }
        }
        slot.adMediationType = network;
        slot.interstitialAd = ad;
        slot.adStatus = 2;
        slot.expireTime = System.currentTimeMillis();

        AppUtils listener = slot.parentAd;
        if (listener != null) {
            listener.onResume();
        }
        VpnAnalytics.logAdLoadSuccess(slot);

        ad.setOnPaidEventListener(new TaggedAdapter(this, 13));
        ad.setFullScreenContentCallback(new FullScreenAdCallback(this, 1));
    }

    @Override
    public final void onAdFailedToLoad(LoadAdError loadAdError) {
        AdBaseView slot = adSlot;
        slot.adStatus = 3;
        // For example, code 3 with message No fill gives 3:No fill, which is stored in adPlacement
        // and sent with the failure event.
        String errorText = loadAdError.getCode() + ":" + loadAdError.getMessage();
        slot.adPlacement = errorText;

        AppUtils listener = slot.parentAd;
        if (listener != null) {
            listener.onStart();
        }
        VpnAnalytics.logAdLoadFailure(slot, errorText);

        loadAdError.getMessage();
        slot.toString();

    }
}
