package app.mediation;

import app.ads.AdErrorListener;
import app.ads.AdManager;
import app.teltetor.AppRuntimeHelper;

/**
 * Decides which ad source serves after the ad SDK start. AdManager.initSdk reports its provider as
 * the default source; an error from another source falls back to AdManager's.
 */
public final class MediationDispatcher implements AdErrorListener {
    // The provider that serves ads now; "" until a source has been chosen.
    public volatile String activeProvider = "";

    @Override
    public final void onError(String errorMessage) {
        onFallbackToDefaultAdSource(AdManager.getInstance().providerName);
    }

    /**
     * The provider's SDK has been started: it becomes the active source and its slots are loaded
     * once AdManager has its activity (AdManager.loadAd2 applies its retry rules, so a repeated
     * call loads nothing new).
     */
    public final void onFallbackToDefaultAdSource(String providerName) {
        activeProvider = providerName;
        if (AppRuntimeHelper.hasAdActivity()) {
            AdManager.getInstance().reloadAll();
        }
    }
}
