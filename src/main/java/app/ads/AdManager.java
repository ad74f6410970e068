/*
 * Loads and shows Google Mobile Ads for a list of slot configurations, kept in one shared
 * instance. setAdConfigs turns a config list into two parallel slot lists, normal and vpn. An
 * AdSyncTask queued in pendingState replaces them later through applyPending, which reloadAll and
 * onIdsChanged call under the object lock. loadAd2 reads each slot's status and timestamps to
 * decide whether a new request is due, marks the slot loading and starts the load that matches its
 * adType; listener classes then write the result back into the slot. showAd presents a loaded
 * full-screen ad on the held activity and sets VpnManager.flagAtomic, which holds back config
 * swaps.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import app.ads.base.AdManagerBase;
import app.ads2.AdBaseView;
import app.adsync.AdSyncTask;
import org.greenrobot.eventbus.EventBus;
import app.callbacks.VpnAnalytics;
import app.config.ActionCallback;
import app.mediation.MediationDispatcher;
import app.teltetor.AppRuntimeHelper;
import app.teltetor.VpnManager;
import app.util.AppUtils;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.fenrivel.haloswan.SwanApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import pay.model.InitEvent;

public final class AdManager extends AdManagerBase {
    /**
     * Created lazily by getInstance; the first call fixes the instance for the process.
     */
    public static AdManager instance;
    public final Handler mainHandler;
    /**
     * Id of the newest config request; applyPending applies a pendingState only if its requestId
     * still equals this value.
     */
    public final AtomicLong requestCounter;
    /**
     * Config swap waiting until no slot is usable and no full-screen ad is showing; cleared when
     * applied or when it is outdated.
     */
    public AdSyncTask pendingState;
    /**
     * Signature of the configs in use, in buildSignature's format, replaced by setAdConfigs and by
     * an applied swap.
     */
    public String configSignature;

    public AdManager() {
        mainHandler = new Handler(Looper.getMainLooper());
        requestCounter = new AtomicLong(0L);
        configSignature = "";
        // Reported to the fallback listener at the end of initSdk.
        providerName = "admob";
    }

    /**
     * Joins each non-null config's type, level, tag and name, so two lists give the same string
     * only when these fields match in order. Example: type 2, level 439, tag "t" and name "n" give
     * "2|439|t|n;". A null tag or name leaves its field empty between the separators, and a null
     * or empty list gives "".
     */
    public static String buildSignature(List<AdBaseView> configs) {
        if (configs == null || configs.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (AdBaseView config : configs) {
            if (config == null) {
                continue;
            }
            sb.append(config.adType).append('|').append(config.level).append('|');
            sb.append(config.adTag == null ? "" : config.adTag).append('|');
            sb.append(config.adName == null ? "" : config.adName).append(';');
        }
        return sb.toString();
    }

    @Override
    public final void onIdsChanged(int[] newIds) {
        // Any swap that is due is applied first, so the base handling runs against the newest slot
        // lists.
        synchronized (this) {
            applyPending();
        }
        super.onIdsChanged(newIds);
    }

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    @Override
    public final Context getContext() {
        Context context = SwanApplication.appContext;
        if (activityRef != null && activityRef.get() != null) {
            return (Context) activityRef.get();
        }
        return context;
    }

    @Override
    public final void setActivity(AppCompatActivity activity) {
        // The first activity is kept while it is alive; a new one replaces it once the old one is
        // collected, finishing or destroyed.
        if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()
                && !activityRef.get().isDestroyed()) {
            return;
        }
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public final void reloadAll() {
        // The list reference is taken before the swap, but setAdConfigs refills this same list
        // object, so the loop walks the swapped-in slots. Only normal slots are reloaded here, and
        // loadAd2 skips each slot whose timers say it is not due.
        List<AdBaseView> targetConfigs = normalConfigs;
        synchronized (this) {
            applyPending();
        }
        for (int i = 0; i < targetConfigs.size(); i++) {
            AdBaseView config = targetConfigs.get(i);
            loadAd2(getContext(), config);
        }
    }

    @Override
    public final void loadAd2(Context context, AdBaseView config) {
        // impressionCount is read as a millisecond timestamp: a slot within 60 s of it is left
        // alone, whatever its status.
        if (config.impressionCount > 0) {
            long elapsed = (System.currentTimeMillis() - config.impressionCount) / 1000L;
            AppRuntimeHelper.getAdListHolder();
            if (elapsed < 60L) {
                config.toString();
                return;
            }
        }
        // Gate by status: 0 and 3 wait 30 s after lastShownTime; 2 waits an hour after expireTime,
        // or 60 s when cacheTime is set; 5 waits 60 s after expireTime; 1 waits 120 s after
        // loadTime; 4 reloads at once; any other value never reloads.
        int status = config.adStatus;
        if (status != 0 && status != 3) {
            if (status == 2) {
                // Example: a slot with cacheTime 0 loaded ten minutes ago gives elapsed 600, which
                // is at most 3600, so it is kept; after two hours elapsed is 7200 and the slot
                // reloads.
                if (config.cacheTime > 0) {
                    long elapsed = (System.currentTimeMillis() - config.expireTime) / 1000L;
                    AppRuntimeHelper.getAdListHolder();
                    if (elapsed <= 60L) return;
                } else {
                    long elapsed = (System.currentTimeMillis() - config.expireTime) / 1000L;
                    if (elapsed <= 3600L) return;
                }
            } else if (status != 4) {
                if (status == 5) {
                    long elapsed = (System.currentTimeMillis() - config.expireTime) / 1000L;
                    AppRuntimeHelper.getAdListHolder();
                    if (elapsed <= 60L) {
                        config.toString();
                        return;
                    }
                } else {
                    // A loading slot is retried only after its request has been open more than two
                    // minutes, for example a loadTime 150 s ago.
                    if (status != 1 || (System.currentTimeMillis() - config.loadTime) / 1000L <= 120L) {
                        return;
                    }
                    new StringBuilder("loading 超过2分钟则重新加载, status: ").append(config.adStatus);
                }
            }
        } else {
            // A failure 20 s ago returns here; one 45 s ago passes on to a new load.
            long elapsed = (System.currentTimeMillis() - config.lastShownTime) / 1000L;
            AppRuntimeHelper.getAdListHolder();
            if (elapsed <= 30L) return;
            new StringBuilder("空/失败广告超过30秒, status: ").append(config.adStatus);
        }
        // From here the slot counts as loading, and cacheTime is reset so a new result falls under
        // the one-hour window. If a check below fails, no request starts and the slot stays at
        // status 1 until the 120 s loading window lets another attempt through.
        config.cacheTime = 0L;
        config.loadTime = System.currentTimeMillis();
        config.adStatus = 1;
        config.adMediationType = "none";
        config.toString();
        // adType picks the format: 0, 5 and 6 are banners of different sizes, 1 is native, 2
        // interstitial, 3 rewarded and 4 app-open; any other value starts no request. Every case
        // needs an AdSlot config.
        switch (config.adType) {
            case 0: {
                if (!(config instanceof AdSlot)) break;
                if (!(context instanceof AppCompatActivity)) break;
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics outMetrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(outMetrics);
                float adWidthPixels = outMetrics.widthPixels;
                // Screen width in dp for the adaptive size: 1080 px at density 2.75 gives (int)
                // 392.7 = 392.
                int adWidth = (int) (adWidthPixels / outMetrics.density);
                AdSize collapsibleBannerAdSize = AdSize.getInlineAdaptiveBannerAdSize(adWidth, 60);
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView = new AdView(context);
                adView.setAdUnitId(config.adTag);
                adView.setAdSize(collapsibleBannerAdSize);
                adView.loadAd(adRequest);
                AdListenerAdapter adListener = new AdListenerAdapter(config.asNativeAd());
                // Results go through SplashFlowStep with variant 0; type 5 uses 2 and type 6 uses
                // 1.
                adListener.callbacks = new SplashFlowStep(this, config, 0);
                adView.setAdListener(adListener);
                break;
            }
            case 1: {
                if (!(config instanceof AdSlot)) break;
                if (!(context instanceof AppCompatActivity)) break;
                // A status-5 slot drops its old native ad before loading. Otherwise a slot that
                // still holds one is queued in pendingNative, and NativeAdListener overwrites it
                // when the new ad arrives.
                if (status == 5) {
                    config.asNativeAd().nativeAd = null;
                } else if (config.asNativeAd().nativeAd != null) {
                    pendingNative.add(config);
                }
                String name = config.adTag;
                AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(context, name);
                adLoaderBuilder.forNativeAd(new NativeAdListener((AdSlot) config));
                VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(false).build();
                // Video starts with sound, and AdChoices placement 1 is the SDK's top-right corner
                // constant.
                NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).setAdChoicesPlacement(1).build();
                adLoaderBuilder.withNativeAdOptions(adOptions);
                AdSlot adSlot = config.asNativeAd();
                AdListenerAdapter adListener = new AdListenerAdapter(adSlot);
                adListener.callbacks = new ListRefreshStep(3);
                AdLoader adLoader = adLoaderBuilder.withAdListener(adListener).build();
                AdRequest adRequest = new AdRequest.Builder().build();
                adLoader.loadAd(adRequest);
                VpnAnalytics.logAdLoad(config);
                break;
            }
            case 2: {
                if (!(config instanceof AdSlot)) break;
                if (!(context instanceof AppCompatActivity)) break;
                AdSlot appOpenAd = config.asNativeAd();
                // The load callback keeps the slot and writes the loaded interstitial or the
                // failure into it.
                InterstitialAdLoader callback = new InterstitialAdLoader();
                callback.adSlot = appOpenAd;
                AdRequest adRequest = new AdRequest.Builder().build();
                InterstitialAd.load(context, config.adTag, adRequest, callback);
                VpnAnalytics.logAdLoad(config);
                break;
            }
            case 3: {
                if (!(config instanceof AdSlot)) break;
                if (!(context instanceof AppCompatActivity)) break;
                AdSlot rewardedAd = config.asNativeAd();
                RewardedLoadListener loadCallback = new RewardedLoadListener();
                loadCallback.owner = rewardedAd;
                AdRequest adRequest = new AdRequest.Builder().build();
                RewardedAd.load(context, config.adTag, adRequest, loadCallback);
                VpnAnalytics.logAdLoad(config);
                break;
            }
            case 4: {
                // App-open loads skip the activity check, so they can also start with the
                // application context from getContext.
                if (!(config instanceof AdSlot)) break;
                AdSlot playAd = config.asNativeAd();
                AppOpenLoadCallback loadCallback = new AppOpenLoadCallback();
                loadCallback.slot = playAd;
                loadCallback.listener = new ListRefreshStep(2);
                AdRequest adRequest = new AdRequest.Builder().build();
                AppOpenAd.load(context, config.adTag, adRequest, loadCallback);
                VpnAnalytics.logAdLoad(config);
                break;
            }
            case 5: {
                if (!(config instanceof AdSlot)) break;
                if (!(context instanceof AppCompatActivity)) break;
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics outMetrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(outMetrics);
                float adWidthPixels = outMetrics.widthPixels;
                // The same full-width banner as type 0, but with a maximum height of 200 dp.
                AdSize inlineAdaptiveBannerAdSize = AdSize.getInlineAdaptiveBannerAdSize((int) (adWidthPixels / outMetrics.density), 200);
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView2 = new AdView(context);
                adView2.setAdUnitId(config.adTag);
                adView2.setAdSize(inlineAdaptiveBannerAdSize);
                adView2.loadAd(adRequest);
                AdListenerAdapter adListener = new AdListenerAdapter(config.asNativeAd());
                adListener.callbacks = new SplashFlowStep(this, config, 2);
                adView2.setAdListener(adListener);
                break;
            }
            case 6: {
                if (!(config instanceof AdSlot)) break;
                if (!(context instanceof AppCompatActivity)) break;
                // Fixed 300 dp width, independent of the screen.
                AdSize inlineAdaptiveBannerAdSize = AdSize.getInlineAdaptiveBannerAdSize(300, 60);
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView3 = new AdView(context);
                adView3.setAdUnitId(config.adTag);
                adView3.setAdSize(inlineAdaptiveBannerAdSize);
                adView3.loadAd(adRequest);
                AdListenerAdapter adListener = new AdListenerAdapter(config.asNativeAd());
                adListener.callbacks = new SplashFlowStep(this, config, 1);
                adView3.setAdListener(adListener);
                break;
            }
        }
    }

    /**
     * Callers hold the lock on this object. The swap stays pending while a full-screen ad shows
     * (flagAtomic) or any slot is usable, and it is dropped once a newer request has advanced
     * requestCounter.
     */
    public final void applyPending() {
        AdSyncTask pending = pendingState;
        if (pending != null) {
            long requestId = pending.requestId;
            if (VpnManager.getInstance().flagAtomic.get()) {
                return;
            }
            if (hasUsableAd(normalConfigs) || hasUsableAd(vpnConfigs)) {
                return;
            }
            // Example: a swap queued with requestId 5 is discarded once requestCounter has moved
            // to 6, so only the newest request can be applied.
            if (requestId != requestCounter.get()) {
                pendingState = null;
                return;
            }
            pendingState = null;
            // The queued signature then overwrites the one setAdConfigs has just computed.
            setAdConfigs(pending.configs);
            configSignature = pending.signature;
        }
    }

    // True if any slot is showing, still loading for at most two minutes, or holds an ad loaded within the last hour.
    public static boolean hasUsableAd(ArrayList<AdBaseView> configs) {
        long nowTime = System.currentTimeMillis();
        if (configs == null) {
            return false;
        }
        for (AdBaseView config : configs) {
            if (config == null) {
                continue;
            }
            int status = config.adStatus;
            if (status == 4) {
                return true;
            }
            if (status == 1) {
                // Times here are in milliseconds. A loading slot with no loadTime counts as
                // usable, so it keeps blocking swaps.
                long elapsed = config.loadTime > 0L ? nowTime - config.loadTime : 0L;
                if (config.loadTime <= 0L || elapsed <= 120000L) {
                    return true;
                }
                continue;
            }
            if (status != 2) {
                continue;
            }
            // Loaded slots with cacheTime set never count. Example: expireTime 30 minutes ago
            // gives 1 800 000 ms, within 3 600 000, so the result is true.
            if (config.cacheTime > 0L) {
                continue;
            }
            int adType = config.adType;
            long elapsed = config.expireTime > 0L ? nowTime - config.expireTime : 0L;
            if (config.expireTime <= 0L || elapsed <= 3600000L) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds the same lock that applyPending's callers take. A null or empty list falls back to two
     * built-in configs: an interstitial at level 439 and an app-open at level 229.
     */
    public final synchronized void setAdConfigs(List<AdBaseView> adConfigs) {
        baseConfigs.clear();
        if (adConfigs != null && adConfigs.size() > 0) {
            baseConfigs = new ArrayList<>(adConfigs);
        } else {
            AdBaseView defaultConfig1 = new AdSlot();
            defaultConfig1.adType = 2;
            defaultConfig1.adName = "admob interstitial-high";
            defaultConfig1.adTag = "ca-app-pub-0000000000000000/0000000001";
            defaultConfig1.level = 439;
            baseConfigs.add(defaultConfig1);

            AdBaseView defaultConfig2 = new AdBaseView();
            defaultConfig2.adType = 4;
            defaultConfig2.adName = "admob开屏广告-1";
            defaultConfig2.adTag = "ca-app-pub-0000000000000000/0000000002";
            defaultConfig2.level = 229;
            baseConfigs.add(defaultConfig2);

            if (!VpnManager.getInstance().isAllowedCountry() && !VpnManager.getInstance().isBlockedCountry()) {
                VpnManager.getInstance().isInBlockedSet();
            }
        }
        // Each base config gets two fresh AdSlot copies, one per list, so normal and vpn slots
        // track load state separately. Only type, level and tag are copied from the source; the
        // name gets a prefix, and title and subtype are fixed.
        normalConfigs.clear();
        for (int i = 0; i < baseConfigs.size(); i++) {
            AdBaseView src = baseConfigs.get(i);
            AdBaseView copy = new AdSlot();
            copy.adType = src.adType;
            copy.level = src.level;
            copy.adTag = src.adTag;
            copy.adName = "normal:" + src.adName;
            copy.adTitle = "n";
            copy.adSubtype = 0;
            normalConfigs.add(copy);
        }
        vpnConfigs.clear();
        for (int i = 0; i < baseConfigs.size(); i++) {
            AdBaseView src = baseConfigs.get(i);
            AdBaseView copy = new AdSlot();
            copy.adType = src.adType;
            copy.level = src.level;
            copy.adTag = src.adTag;
            copy.adName = "vpn:" + src.adName;
            copy.adTitle = "v";
            copy.adSubtype = 0;
            vpnConfigs.add(copy);
        }
        // Built from the argument, so the fallback case stores an empty signature.
        configSignature = buildSignature(adConfigs);
    }

    public final void initSdk(AdErrorListener fallbackListener) {
        // fallbackListener must be a MediationDispatcher, or the cast throws ClassCastException.
        // Once initState is 2, a call only reports providerName back.
        if (initState.get() == 2) {
            ((MediationDispatcher) fallbackListener).onFallbackToDefaultAdSource(providerName);
        } else {
            // The state is set before the SDK call, so later calls go straight to the callback.
            // MobileAds.initialize returns before initialization is done and reports completion to
            // AdSdkInitListener.
            initState.set(2);
            Bundle bundle = new Bundle();
            bundle.putString("mediation", "admob");
            bundle.putString("ad_platform", "admob,unity,ironsource");
            VpnAnalytics.putVpsParams(bundle);
            VpnAnalytics.logEventRaw(bundle, "vpn_ad_sdk_init");
            Bundle admobBundle = new Bundle();
            admobBundle.putString("ad_platform", "admob,unity,ironsource");
            VpnAnalytics.putVpsParams(admobBundle);
            VpnAnalytics.logEventRaw(admobBundle, "admob_ad_sdk_init");
            MobileAds.initialize(getContext(), new AdSdkInitListener());
            initState.set(2);
            ((AtomicInteger) AppRuntimeHelper.getInitHolder().initCounter).incrementAndGet();
            EventBus.getDefault().post(new InitEvent());
            ((MediationDispatcher) fallbackListener).onFallbackToDefaultAdSource(providerName);
        }
    }

    @Override
    public final boolean isFilled(AdBaseView config) {
        // A slot is filled when it holds any interstitial, app-open, rewarded or native ad object.
        AdSlot slot = config.asNativeAd();
        return slot != null && (slot.interstitialAd != null || slot.appOpenAd != null || slot.rewardedAd != null
                || slot.nativeAd != null);
    }

    /**
     * Order is interstitial, then app-open, then rewarded. activityRef must already be set.
     * listener becomes the slot's parentAd, which hears how the show ends; it is attached even
     * when nothing is shown, and the result is false if the activity is gone.
     */
    public final boolean showAd(AdBaseView adView, AppUtils listener) {
        if (adView.asNativeAd() != null) {
            AdSlot adSlot = adView.asNativeAd();
            adSlot.parentAd = listener;
            // Only the first non-null ad object is tried: if an interstitial exists but the
            // activity is gone, app-open and rewarded ads are skipped and the result is false.
            if (adSlot.interstitialAd != null) {
                if (activityRef.get() != null) {
                    adSlot.interstitialAd.show((Activity) activityRef.get());
                    // flagAtomic marks a full-screen ad as on screen, which makes applyPending
                    // postpone any config swap.
                    VpnManager.getInstance().flagAtomic.set(true);
                    return true;
                }
            } else if (adSlot.appOpenAd != null) {
                if (activityRef.get() != null) {
                    adSlot.appOpenAd.show((Activity) activityRef.get());
                    VpnManager.getInstance().flagAtomic.set(true);
                    return true;
                }
            } else if (adSlot.rewardedAd != null && activityRef.get() != null) {
                // ActionCallback 27 is passed as the reward listener.
                adSlot.rewardedAd.show((Activity) activityRef.get(), new ActionCallback(27));
                VpnManager.getInstance().flagAtomic.set(true);
                return true;
            }
        }
        return false;
    }
}
