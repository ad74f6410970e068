package app.adsync;

import java.util.List;

import app.ads.AdManager;
import app.ads2.AdBaseView;
import app.teltetor.AppRuntimeHelper;

/**
 * Posted on the AdManager's main handler by RemoteConfigManager.refreshConnections with kind 2: it
 * hands the ad slot configs of one refresh (with their signature and the request id taken from the
 * manager's requestCounter) to the manager. The swap waits in pendingState while an ad is in use;
 * AdManager.applyPending drops it once a newer refresh has been posted.
 */
public final class AdSyncTask implements Runnable {
    public final AdManager adManager;
    public final long requestId;
    public final String signature;
    public final List<AdBaseView> configs;
    public final int kind;

    public AdSyncTask(AdManager adManager, long requestId, String signature, List<AdBaseView> configs, int kind) {
        this.adManager = adManager;
        this.requestId = requestId;
        this.signature = signature;
        this.configs = configs;
        this.kind = kind;
    }

    @Override
    public final void run() {
        AdManager manager = this.adManager;
        // A newer refresh has been posted since: it carries the current configs.
        if (requestId != manager.requestCounter.get()) {
            return;
        }
        boolean applied;
        synchronized (manager) {
            // The same slots as now need no swap, unless no slot has been set up yet.
            if (signature.equals(manager.configSignature) && !manager.baseConfigs.isEmpty()) {
                manager.pendingState = null;
                return;
            }
            manager.pendingState = this;
            manager.applyPending();
            applied = manager.pendingState == null;
        }
        // New slots are loaded at once when the ad SDK has already been started and the manager
        // has its activity; otherwise the start loads them.
        if (applied && manager.initState.get() == 2 && AppRuntimeHelper.hasAdActivity()) {
            manager.reloadAll();
        }
    }
}
