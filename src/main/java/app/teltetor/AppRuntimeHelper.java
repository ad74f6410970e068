package app.teltetor;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.ui.model.HaloServerRemote;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import adloader.AdLoader;
import app.ads.AdActivityTracker;
import app.ads.AdInitCallback;
import app.ads.AdManager;
import app.ads2.AdBaseView;
import app.base2.ExceptionLogger;
import app.config.ActionCallback;
import app.core.BitSetDelegate;
import app.mediation.MediationDispatcher;
import app.proxy2.CachedRecord;
import app.remote2.RemoteConfigManager;
import app.server.ServerSelector;
import app.ui.handlers.SplashActivityHolder;
import app.util.AppUtils;
import pay.model.AdLoadedEvent;

/**
 * The app's ad runtime, one instance for the process (getInstance, getInitHolder, getAdListHolder
 * and getRuntime all return it): the ad slot configs read from remote config, the values of remote
 * config that the VPN core reads, the ad SDK start with its consent step, and the choice and show
 * of full-screen ads.
 *
 * Built with a kind, an instance is instead a holder of three values (primary, secondary,
 * tertiary) for the code that passes them along together; kind 17 compares its values with
 * isSameConfig.
 */
public final class AppRuntimeHelper {
    private static volatile AppRuntimeHelper instance;

    /** The full-screen ad types that tryShowAd and hasHighAd consider: interstitial, app-open. */
    public static final int[] FULL_SCREEN_TYPES = {2, 4};

    /** The splash screens (SplashActivityHolder) that are open; SplashActivity adds and removes itself. */
    public final ArrayList<Object> listeners = new ArrayList<>();
    /** How many times the ad SDK has been started (AdManager.initSdk). */
    public final AtomicInteger initCounter = new AtomicInteger(0);
    /** The ad slot configs from remote config (loadAdSettings); never null. */
    public volatile ArrayList<AdBaseView> adList = new ArrayList<>();
    public final Account account = new Account();

    // The holder role.
    public final int kind;
    public Object primary;
    public Object secondary;
    public Object tertiary;

    private AppRuntimeHelper() {
        this.kind = -1;
    }

    public AppRuntimeHelper(Object primary, Object secondary, Object tertiary, int kind) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
    }

    /** The user the app reports as: the device's Android ID, lower-cased, or "" without one. */
    public static final class Account {
        public String getUserId() {
            Context context = SwanApplication.appContext;
            if (context == null) {
                return "";
            }
            String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
            return androidId == null ? "" : androidId.toLowerCase(Locale.US);
        }
    }

    public static AppRuntimeHelper getInstance() {
        if (instance == null) {
            synchronized (AppRuntimeHelper.class) {
                if (instance == null) {
                    AppRuntimeHelper helper = new AppRuntimeHelper();
                    // A dismissed or failed full-screen ad posts AdLoadedEvent: its slot is loaded
                    // again.
                    EventBus.getDefault().register(helper);
                    instance = helper;
                }
            }
        }
        return instance;
    }

    public static AppRuntimeHelper getInitHolder() {
        return getInstance();
    }

    public static AppRuntimeHelper getAdListHolder() {
        return getInstance();
    }

    public static AppRuntimeHelper getRuntime() {
        return getInstance();
    }

    /** Kind 17: true when all three values equal those given, in order. */
    public final boolean isSameConfig(Object primary, Object secondary, Object tertiary) {
        return Objects.equals(this.primary, primary) && Objects.equals(this.secondary, secondary)
                && Objects.equals(this.tertiary, tertiary);
    }

    // ================================= Remote config =================================

    /**
     * The countries of remote config's vlCountry, upper-case, in their order. Empty without a
     * remote config.
     */
    public static ArrayList<String> getVlCountry() {
        ArrayList<String> countries = new ArrayList<>();
        HaloServerRemote remote = RemoteConfigManager.loadRemote();
        if (remote == null || remote.vlCountry == null) {
            return countries;
        }
        for (String entry : RemoteConfigManager.splitCommaList(remote.vlCountry)) {
            String code = entry.trim().toUpperCase(Locale.US);
            if (!code.isEmpty()) {
                countries.add(code);
            }
        }
        return countries;
    }

    /** The first three DNS servers of remote config's vDns; empty without any. */
    public static ArrayList<String> getVpsDnsTop3() {
        ArrayList<String> servers = new ArrayList<>();
        HaloServerRemote remote = RemoteConfigManager.loadRemote();
        if (remote == null || remote.vDns == null) {
            return servers;
        }
        for (String entry : RemoteConfigManager.splitCommaList(remote.vDns)) {
            String server = entry.trim();
            if (!server.isEmpty()) {
                servers.add(server);
                if (servers.size() == 3) {
                    break;
                }
            }
        }
        return servers;
    }

    /** The port of the remote DNS servers (preServer2, dServer2): remote config's dp, else 53. */
    public static int getCardWidth() {
        HaloServerRemote remote = RemoteConfigManager.loadRemote();
        return remote != null && remote.dp > 0 && remote.dp <= 65535 ? remote.dp : 53;
    }

    // The domain rules last put into ServerRuleCache, to tell whether a refresh changed them.
    private static HashMap<String, CachedRecord> domainRules = new HashMap<>();

    /**
     * Puts remote config's domainToIp into ServerRuleCache as its rules (source "remote"), valid
     * for one day from when the remote config was saved. Returns whether the rules changed.
     */
    public static synchronized boolean refreshDomainCache() {
        HaloServerRemote remote = RemoteConfigManager.loadRemote();
        if (remote == null) {
            return false;
        }
        HashMap<String, CachedRecord> rules = new HashMap<>();
        if (remote.domainToIp != null) {
            for (Map.Entry<String, String> entry : remote.domainToIp.entrySet()) {
                String domain = ServerRuleCache.normalizeDomain(entry.getKey());
                if (domain.isEmpty() || TextUtils.isEmpty(entry.getValue())) {
                    continue;
                }
                CachedRecord record = new CachedRecord();
                record.value = entry.getValue().trim();
                record.way = "remote";
                rules.put(domain, record);
            }
        }
        boolean changed = !ServerRuleCache.sameRules(domainRules, rules);
        domainRules = rules;
        long expiresAt = RemoteConfigManager.Companion.getSavedAtMs() + 86_400_000L;
        ServerRuleCache cache = ServerRuleCache.getInstance();
        synchronized (cache) {
            cache.snapshot = new BitSetDelegate(rules, expiresAt, 13);
            cache.source = "remote";
        }
        return changed;
    }

    /**
     * Keeps remote config's server domain in devicePrefs "domain_period" ("domain#epoch ms"), the
     * fallback RemoteConfigManager.getServerDomain reads when no remote config can be loaded.
     */
    public static void selectDomainAndLoad() {
        HaloServerRemote remote = RemoteConfigManager.loadRemote();
        if (remote == null || TextUtils.isEmpty(remote.serverDomain) || remote.serverDomain.contains("#")) {
            return;
        }
        Context context = SwanApplication.appContext;
        if (context == null) {
            return;
        }
        context.getSharedPreferences("devicePrefs", Context.MODE_PRIVATE).edit()
                .putString("domain_period", remote.serverDomain + "#" + System.currentTimeMillis()).apply();
    }

    /**
     * Reads the ad slot configs of remote config (admobInterstitial: a JSON array of objects with
     * adType, level, adTag and adName) into adList. A missing or unreadable list gives an empty
     * adList, for which AdManager sets up its built-in slots.
     */
    public static void loadAdSettings() {
        ArrayList<AdBaseView> configs = new ArrayList<>();
        HaloServerRemote remote = RemoteConfigManager.loadRemote();
        String json = remote == null ? null : remote.admobInterstitial;
        if (json != null && json.trim().startsWith("[")) {
            try {
                ArrayList<AdBaseView> parsed = new Gson().fromJson(json,
                        new TypeToken<ArrayList<AdBaseView>>() {}.getType());
                if (parsed != null) {
                    for (AdBaseView config : parsed) {
                        if (config != null && !TextUtils.isEmpty(config.adTag)) {
                            configs.add(config);
                        }
                    }
                }
            } catch (RuntimeException e) {
                int level = ExceptionLogger.DEFAULT_LEVEL;
            }
        }
        getInstance().adList = configs;
    }

    /**
     * At start-up: reads the ad slot configs of the saved remote config and sets up AdManager's
     * slots from them, so ads can load before the remote config is fetched again.
     */
    public static void loadAdConfig() {
        loadAdSettings();
        AdManager adManager = AdManager.getInstance();
        synchronized (adManager) {
            if (!adManager.baseConfigs.isEmpty()) {
                return;
            }
            ArrayList<AdBaseView> configs = new ArrayList<>();
            for (AdBaseView item : getInstance().adList) {
                AdBaseView copy = new AdBaseView();
                copy.adType = item.adType;
                copy.level = item.level;
                copy.adTag = item.adTag;
                copy.adName = item.adName;
                configs.add(copy);
            }
            adManager.setAdConfigs(configs);
        }
    }

    // ================================= Ad SDK start =================================

    /**
     * Brings the consent information up to date on the main thread (callback then shows the
     * consent form if required and starts the ad SDK once consent allows). When the SDK was
     * started on an earlier launch (firstInit), the consent obtained then lets it start at once.
     */
    public static void initAdSdk(final boolean firstInit, final AdInitCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Activity activity = (Activity) callback.owner;
            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);
            consentInformation.requestConsentInfoUpdate(activity, new ConsentRequestParameters.Builder().build(),
                    callback, callback);
            if (firstInit) {
                callback.startAdSdk();
            }
        });
    }

    /** Starts the ad SDK (AdManager.initSdk) and records in devicePrefs that it was started. */
    public static void startAdSdk() {
        AdManager.getInstance().initSdk(new MediationDispatcher());
        Context context = SwanApplication.appContext;
        if (context != null) {
            context.getSharedPreferences("devicePrefs", Context.MODE_PRIVATE).edit().putBoolean("first_init_sdk_v7", true).apply();
        }
    }

    /** Whether the ad SDK has been started. */
    public static boolean isAdsReady() {
        return AdManager.getInstance().initState.get() == 2;
    }

    // ================================= Loading =================================

    /**
     * Whether AdManager holds the activity its slots load with (the splash hands it over). A load
     * before that would mark the slots loading without a request (loadAd2), so it waits for it.
     */
    public static boolean hasAdActivity() {
        return AdManager.getInstance().getContext() instanceof AppCompatActivity;
    }

    /**
     * Loads the slots of the list that matches the VPN state ("vpn" slots while connected, else
     * "normal") of both managers, once they have their activity. loadAd2's retry rules skip slots
     * that are loaded or loading.
     */
    public static void preloadAds() {
        if (!hasAdActivity()) {
            return;
        }
        AdManager adManager = AdManager.getInstance();
        if (adManager.activeConfigs() == adManager.vpnConfigs) {
            ArrayList<AdBaseView> configs = new ArrayList<>(adManager.vpnConfigs);
            for (AdBaseView config : configs) {
                adManager.loadAd2(adManager.getContext(), config);
            }
        } else {
            adManager.reloadAll();
        }
        AdLoader.getInstance().reloadAll();
    }

    /** Loads the "normal" slots of both managers. */
    public static void preloadAdsNormal() {
        AdManager.getInstance().reloadAll();
        AdLoader.getInstance().reloadAll();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdLoadedEvent(AdLoadedEvent event) {
        preloadAds();
    }

    /** An ad was loaded: every open splash screen checks its state again. */
    public final void touchEntries() {
        ArrayList<Object> holders = new ArrayList<>(listeners);
        for (Object holder : holders) {
            ((SplashActivityHolder) holder).activity.updateAnimation();
        }
    }

    // ================================= Showing =================================

    /**
     * The ad with the highest level, the first of them on a tie; null for a null or empty list.
     */
    public static AdBaseView pickBestAd(List<AdBaseView> ads) {
        AdBaseView best = null;
        if (ads == null) {
            return null;
        }
        for (AdBaseView ad : ads) {
            if (ad != null && (best == null || ad.level > best.level)) {
                best = ad;
            }
        }
        return best;
    }

    /** Whether a loaded interstitial is ready to show, from either manager. */
    public static boolean hasHighAd() {
        int[] interstitial = {2};
        return !AdManager.getInstance().getAds(interstitial).isEmpty()
                || !AdLoader.getInstance().getAds(interstitial).isEmpty();
    }

    /**
     * Shows the best loaded full-screen ad (FULL_SCREEN_TYPES) over the current activity for the
     * given placement ("homeToConnect", "homeToDisconnect"); callback hears how the show ends.
     * Returns false, showing nothing, for paid access, when the day's show limit is reached or
     * when no ad is loaded.
     */
    public static boolean tryShowAd(AppUtils callback, String placement) {
        if (VpnManager.getInstance().isPaidAccess()) {
            return false;
        }
        Activity activity = ActionCallback.topActivity();
        if (activity == null) {
            activity = AdActivityTracker.getInstance().getActivity();
        }
        if (activity instanceof AppCompatActivity) {
            AdManager.getInstance().setActivity((AppCompatActivity) activity);
            AdLoader.getInstance().setActivity((AppCompatActivity) activity);
        }
        Context context = SwanApplication.appContext;
        if (context != null && ServerSelector.isAdShowLimited(context)) {
            return false;
        }
        ArrayList<AdBaseView> candidates = new ArrayList<>(AdManager.getInstance().getAds(FULL_SCREEN_TYPES));
        candidates.addAll(AdLoader.getInstance().getAds(FULL_SCREEN_TYPES));
        AdBaseView best = pickBestAd(candidates);
        if (best == null) {
            return false;
        }
        best.adPlacement = placement;
        // Subtype 3 is a LevelPlay slot, any other an AdMob one.
        boolean shown = best.adSubtype == 3
                ? AdLoader.getInstance().showAd(best, callback)
                : AdManager.getInstance().showAd(best, callback);
        if (shown) {
            ServerSelector.recordAdShow();
        }
        return shown;
    }
}
