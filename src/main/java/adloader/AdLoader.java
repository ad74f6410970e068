package adloader;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrivel.haloswan.SwanApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.ads.base.AdManagerBase;
import app.ads2.AdBaseView;
import app.callbacks.VpnAnalytics;
import app.teltetor.VpnManager;
import app.util.AppUtils;

/**
 * The manager of the LevelPlay (ironSource) full-screen slots, the ones with adSubtype 3. A slot
 * does its own network calls (Slot); this class applies the load rules, picks ready slots and
 * shows them, like AdManager does for AdMob.
 */
public final class AdLoader extends AdManagerBase {
    private static AdLoader instance;

    /** A LevelPlay slot (ads.InterstitialAd): loads, tells whether it is ready, shows. */
    public interface Slot {
        void load(Context context);

        boolean isReady();

        void show(Activity activity);
    }

    public AdLoader() {
        providerName = "ironsource";
    }

    public static synchronized AdLoader getInstance() {
        if (instance == null) {
            instance = new AdLoader();
        }
        return instance;
    }

    @Override
    public final Context getContext() {
        if (activityRef != null && activityRef.get() != null) {
            return activityRef.get();
        }
        return SwanApplication.appContext;
    }

    /**
     * The activity is kept while it is alive; a new one replaces it once the old one is
     * collected, finishing or destroyed.
     */
    @Override
    public final void setActivity(AppCompatActivity activity) {
        if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()
                && !activityRef.get().isDestroyed()) {
            return;
        }
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public final void reloadAll() {
        ArrayList<AdBaseView> configs = new ArrayList<>(normalConfigs);
        for (int i = 0; i < configs.size(); i++) {
            loadAd2(getContext(), configs.get(i));
        }
    }

    /**
     * The same rules as AdManager.loadAd2: nothing within 60 s of a dismissal; an empty or failed slot (status 0, 3) loads 30 s after
     * its last failure, a used one (5) 60 s after its last load, a loaded one (2) 60 s after its
     * last load once it has been shown and after an hour otherwise, a slot stuck loading (1) after
     * two minutes, status 4 at once, any other status never.
     */
    @Override
    public final void loadAd2(Context context, AdBaseView config) {
        if (!(config instanceof Slot)) {
            return;
        }
        long now = System.currentTimeMillis();
        // Not within 60 s of the last dismissal (impressionCount holds its time).
        if (config.impressionCount > 0 && (now - config.impressionCount) / 1000L < 60L) {
            return;
        }
        int status = config.adStatus;
        if (status == 0 || status == 3) {
            if ((now - config.lastShownTime) / 1000L <= 30L) return;
        } else if (status == 5) {
            if ((now - config.expireTime) / 1000L <= 60L) return;
        } else if (status == 2) {
            if ((now - config.expireTime) / 1000L <= (config.cacheTime > 0 ? 60L : 3600L)) return;
        } else if (status == 1) {
            if ((now - config.loadTime) / 1000L <= 120L) return;
        } else if (status != 4) {
            return;
        }
        config.cacheTime = 0L;
        config.loadTime = now;
        config.adStatus = 1;
        config.adMediationType = "none";
        ((Slot) config).load(context);
        VpnAnalytics.logAdLoad(config);
    }

    @Override
    public final boolean isFilled(AdBaseView config) {
        return config instanceof Slot && ((Slot) config).isReady();
    }

    /**
     * listener becomes the slot's parentAd and hears how the show ends. False when the view is no
     * ready LevelPlay slot or no activity is set.
     */
    public final boolean showAd(AdBaseView adView, AppUtils listener) {
        if (!(adView instanceof Slot) || !((Slot) adView).isReady()) {
            return false;
        }
        Activity activity = activityRef == null ? null : activityRef.get();
        if (activity == null) {
            return false;
        }
        adView.parentAd = listener;
        ((Slot) adView).show(activity);
        VpnManager.getInstance().flagAtomic.set(true);
        return true;
    }
}
