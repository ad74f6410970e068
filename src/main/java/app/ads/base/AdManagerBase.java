package app.ads.base;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import app.ads2.AdBaseView;
import app.teltetor.VpnManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Common state of an ad network's manager: the configured slots (base, plus the "normal" and "vpn"
 * copies that each keep their own load state), the activity the ads show over and the SDK init
 * state (0 not started, 2 started).
 */
public abstract class AdManagerBase {
    public String providerName = "";
    public WeakReference<AppCompatActivity> activityRef;
    public final AtomicInteger initState = new AtomicInteger(0);
    public ArrayList<AdBaseView> baseConfigs = new ArrayList<>();
    public final ArrayList<AdBaseView> normalConfigs = new ArrayList<>();
    public final ArrayList<AdBaseView> vpnConfigs = new ArrayList<>();
    // Native slots that still held an ad when a new request went out.
    public final ArrayList<AdBaseView> pendingNative = new ArrayList<>();

    public abstract Context getContext();

    public abstract void setActivity(AppCompatActivity activity);

    public abstract void reloadAll();

    public abstract void loadAd2(Context context, AdBaseView config);

    /**
     * The slots of the given ad types are loaded again (loadAd2 applies its retry rules), in the
     * list that matches the VPN state.
     */
    public void onIdsChanged(int[] newIds) {
        ArrayList<AdBaseView> configs = activeConfigs();
        for (int i = 0; i < configs.size(); i++) {
            AdBaseView config = configs.get(i);
            if (hasType(newIds, config.adType)) {
                loadAd2(getContext(), config);
            }
        }
    }

    /**
     * The "vpn" slots while the VPN is connected (requestMode 6), else the "normal" ones.
     */
    public final ArrayList<AdBaseView> activeConfigs() {
        return VpnManager.getInstance().requestMode == 6 ? vpnConfigs : normalConfigs;
    }

    /**
     * The loaded slots (status 2) of the given ad types, those of the list that matches the VPN
     * state first, then those of the other list. Never null.
     */
    public ArrayList<AdBaseView> getAds(int[] adTypes) {
        ArrayList<AdBaseView> active = activeConfigs();
        ArrayList<AdBaseView> other = active == normalConfigs ? vpnConfigs : normalConfigs;
        ArrayList<AdBaseView> result = new ArrayList<>();
        collectReady(active, adTypes, result);
        collectReady(other, adTypes, result);
        return result;
    }

    private void collectReady(ArrayList<AdBaseView> configs, int[] adTypes, ArrayList<AdBaseView> out) {
        for (int i = 0; i < configs.size(); i++) {
            AdBaseView config = configs.get(i);
            if (config != null && config.adStatus == 2 && hasType(adTypes, config.adType) && isFilled(config)) {
                out.add(config);
            }
        }
    }

    /**
     * Whether the slot holds an ad object that can be shown; each network's manager knows its own
     * slot type.
     */
    public abstract boolean isFilled(AdBaseView config);

    public static boolean hasType(int[] adTypes, int adType) {
        if (adTypes == null) {
            return false;
        }
        for (int type : adTypes) {
            if (type == adType) {
                return true;
            }
        }
        return false;
    }
}
