/*
 * Receives the result of an app-open ad load for its slot. A failure records adStatus 3 and a
 * "code:message" string. A success derives a network label from the mediation adapter class name,
 * stores the ad in slot.appOpenAd and sets adStatus 2 with the load time. It then notifies
 * parentAd.onResume and analytics and installs a kind-0 FullScreenAdCallback, which routes later
 * show events back here. That callback calls recordDismissal after a dismissal or a show failure.
 */
package app.ads;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.fenrivel.haloswan.SwanApplication;

import app.callbacks.VpnAnalytics;
import app.util.AppUtils;

import pay.model.AdLoadedEvent;
import org.greenrobot.eventbus.EventBus;

public final class AppOpenLoadCallback extends AppOpenAd.AppOpenAdLoadCallback {
    /**
     * Must be set before the ads SDK calls back; both load callbacks and FullScreenAdCallback
     * dereference it without a null check.
     */
    public AdSlot slot;
    /**
     * Optional; on dismissal FullScreenAdCallback calls its onAdDismissed when it is non-null.
     */
    public ListRefreshStep listener;

    @Override
    public final void onAdFailedToLoad(LoadAdError loadAdError) {
        slot.adStatus = 3;
        // For example, code 3 with message "No fill" stores "3:No fill" in adPlacement and sends
        // the same string to analytics.
        String message = loadAdError.getCode() + ":" + loadAdError.getMessage();
        slot.adPlacement = message;

        VpnAnalytics.logAdLoadFailure(slot, message);

        loadAdError.getMessage();
        slot.toString();
    }

    @Override
    public final void onAdLoaded(AppOpenAd appOpenAd) {
        String adapter;
        AppOpenAd responseInfo = appOpenAd;
        slot.toString();

        SwanApplication.getInstance().getClass();
        ResponseInfo responseInfo1 = responseInfo.getResponseInfo();
        String adapterClassName = responseInfo1.getMediationAdapterClassName();
        // A null adapter name becomes "" so the contains checks below cannot throw; it then
        // matches nothing and takes the default label.
        if (adapterClassName == null) {
            adapterClassName = "";
        }

        // Map the mediation adapter class name to a network label, "admob" when none matches
        ad2net:
        {
            // The checks are case-sensitive substring matches tried in this order. When a name
            // contains several of the substrings, the first match wins.
            if (adapterClassName.contains("vungle")) {
                adapter = "vungle";

            } else {
                if (adapterClassName.contains("liftoff")) {
                    adapter = "liftoff";

                } else {
                    if (adapterClassName.contains("adcolony")) {
                        adapter = "adcolony";

                    } else {
                        if (adapterClassName.contains("applovin")) {
                            adapter = "applovin";

                        } else {
                            if (adapterClassName.contains("chartboost")) {
                                adapter = "chartboost";

                            } else {
                                if (adapterClassName.contains("ironsource")) {
                                    adapter = "ironsource";

                                } else {
                                    if (adapterClassName.contains("facebook")) {
                                        adapter = "facebook";

                                    } else {
                                        if (adapterClassName.contains("meta")) {
                                            adapter = "meta";

                                        } else {
                                            if (adapterClassName.contains("unity")) {
                                                adapter = "unity";

                                            } else {
                                                if (adapterClassName.contains("inmobi")) {
                                                    adapter = "inmobi";
                                                    break ad2net;
                                                }
                                                adapter = "admob";
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        slot.adMediationType = adapter;

        slot.appOpenAd = responseInfo;
        slot.adStatus = 2;
        slot.expireTime = System.currentTimeMillis();
        AppUtils utils = slot.parentAd;
        if (utils != null) {
            utils.onResume();
        }
        VpnAnalytics.logAdLoadSuccess(slot);
        // Kind 0 makes FullScreenAdCallback cast its callback back to this class, so later show
        // and dismiss events update this same slot.
        responseInfo.setFullScreenContentCallback(new FullScreenAdCallback(this, 0));
    }

    public static void recordDismissal(AppOpenLoadCallback appOpenLoadCallback) {


        // impressionCount receives the current time in milliseconds, and subscribers of the
        // default EventBus then get a new AdLoadedEvent.
        appOpenLoadCallback.slot.impressionCount = System.currentTimeMillis();
        EventBus.getDefault().post(new AdLoadedEvent());
    }
}
