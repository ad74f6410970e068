/*
 * syncState runs on the main thread, reposting itself there when called from another thread, and
 * acts only when the auth generation differs from the last one it saw. It then clears locks and
 * caches and branches on login. A signed-in user gets offer tags and completed link ids cleared,
 * pending links flushed, purchases refreshed, a delayed link retry and a token refresh. A
 * signed-out session wipes pending-link, quarantine and completion keys from MMKV and the
 * in-memory token state. onForeground reuses syncState and throttles its heavier refresh to once a
 * minute, while the EventBus handlers react to events for the current generation.
 */
package app.billing;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import app.acquisition2.AcquisitionController;
import app.acquisition2.SharedStateHolder;
import app.acquisition2.StateChangeRunnable;
import app.auth.AuthManager;
import app.billing2.HomeOfferRepository;
import app.cache.CacheRecord;
import app.pendinglink.FirstOpenReporter;
import app.pendinglink.LinkPurchaseRefreshCallback;
import app.pendinglink.LinkRetryTask;
import app.pendinglink.SubscriptionCache;
import app.teltetor.TimeUtils;
import app.teltetor.VpnManager;

import com.tencent.mmkv.MMKV;
import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.pay.PayManager;
import com.fenrivel.haloswan.pay.access.VpnAccessGrantManager;
import com.fenrivel.haloswan.pay.link.PendingLinkManager;
import com.fenrivel.haloswan.pay.link.PurchaseLinkService;
import com.fenrivel.haloswan.ui.homeoffer.HomeOfferFeedbackState;

import org.greenrobot.eventbus.Subscribe;
import insets.EdgeToEdgeHelper;
import offerstate.FeedbackStore;
import pay.model.EntitlementsChanged;
import pay.model.EntitlementsPolled;
import pay.model.Flag;
import pay.model.PurchaseLinked;
import pay.model.SessionKicked;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Resets session-bound billing, purchase link and offer state when the signed-in account
 * changes, and refreshes that state when the app comes to the foreground.
 */
public final class SessionSyncManager {

    public static final SessionSyncManager INSTANCE = new SessionSyncManager();

    /**
     * Starts at 0, so the first syncState does its work unless the current generation is also 0.
     */
    public long lastSessionId;
    public long lastRefreshTime;
    /**
     * onForeground returns at once while this is false.
     */
    public boolean refreshPending;

    /**
     * Ensures all session-related state is consistent with the current auth session.
     */
    public final void syncState() {
        // Off the main thread, the work is reposted to the main looper and this call returns
        // before doing any of it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(
                new com.unity3d.services.ads.a_2(this, 25)
            );
            return;
        }

        AuthManager auth = AuthManager.getInstance();
        long currentSessionId = auth.currentGeneration();
        // Repeated calls within one session return here; only a changed generation resets state.
        if (lastSessionId == currentSessionId) {
            return;
        }
        lastSessionId = currentSessionId;
        // Zeroing lastRefreshTime lets the next onForeground pass its one-minute throttle in the
        // new session.
        lastRefreshTime = 0L;

        VpnManager.getInstance().resetLocks();
        SubscriptionCache.getInstance().invalidate();
        HomeOfferRepository.getInstance().invalidate();

        if (auth.isLoggedIn()) {
            PurchaseLinkService linkService = PurchaseLinkService.getInstance();

            if (auth.isLoggedIn()) {
                long sessionId = AuthManager.getInstance().currentGeneration();
                String userId = auth.getUserId();
                // A signed-in session with an empty user id skips the link work, but still reaches
                // the grant refresh and flag at the end.
                if (!TextUtils.isEmpty(userId)) {
                    linkService.cachedOfferTags = null;
                    linkService.cachedOfferTagsTime = 0;

                    SubscriptionCache.getInstance().invalidate();
                    MMKV.defaultMMKV().removeValueForKey("hp_completed_link_ids");

                    linkService.flushPendingLinks(userId);

                    // The generation for the callback is read after the pending links are flushed.
                    long currentGen = AuthManager.getInstance().currentGeneration();
                    PayManager.getInstance((Application) SwanApplication.appContext)
                        .refreshPurchases(
                            false,
                            new LinkPurchaseRefreshCallback(linkService, currentGen, userId, 1)
                        );

                    // Schedules a link retry three seconds later, using the session id read at the
                    // start of this branch.
                    linkService.mainHandler.postDelayed(
                        new LinkRetryTask(linkService, sessionId, userId, 0),
                        3000L
                    );

                    auth.refreshTokenIfNeeded(userId, false, null);
                }
            }
        } else {
            PurchaseLinkService linkService = PurchaseLinkService.getInstance();
            linkService.getClass();

            // Runs under the PendingLinkManager monitor, so code synchronizing on that instance
            // cannot change the pending-link keys during removal.
            synchronized (PendingLinkManager.getInstance()) {
                MMKV.defaultMMKV().removeValueForKey("hp_pending_links_json");

                String[] allKeys = MMKV.defaultMMKV().allKeys();
                if (allKeys != null) {
                    int lenAllKeys = allKeys.length;
                    // Quarantine keys are hp_pending_links_json_quarantine_ followed by 64
                    // lowercase hex digits; keys with any other suffix are kept.
                    String prefix = new StringBuilder().append("hp_pending_links_json").append("_quarantine_").toString();
                    for (int i = 0; i < lenAllKeys; i++) {
                        String key = allKeys[i];
                        if (key != null) {
                            if (key.startsWith(prefix)) {
                                String suffix = key.substring(prefix.length());
                                if (suffix.matches("[0-9a-f]{64}")) {
                                    MMKV.defaultMMKV().removeValueForKey(key);
                                }
                            }
                        }
                    }
                }
            }

            MMKV.defaultMMKV().removeValueForKey("hp_completed_link_ids");
            MMKV.defaultMMKV().removeValueForKey("hp_ensure_customer_pending");

            linkService.pendingTokens.clear();
            ((ConcurrentHashMap) linkService.tokenStates.entries).clear();
            linkService.cachedOfferTags = null;
            linkService.cachedOfferTagsTime = 0;

            HomeOfferRepository.getInstance().invalidate();
        }

        // Both login branches end here with a grant refresh and flagOn set.
        VpnAccessGrantManager.INSTANCE.forceGrantRefresh();
        VpnManager.getInstance().flagOn.set(true);
    }

    public final void onForeground() {
        if (!refreshPending) {
            return;
        }
        // syncState runs first so the foreground work below sees the current session's state.
        syncState();

        // acquire and release the repository lock
        synchronized (HomeOfferRepository.getInstance()) {
        }

        if (!VpnManager.getInstance().flagAtomic.get()) {
            FeedbackStore feedback = FeedbackStore.INSTANCE;
            HomeOfferFeedbackState.Phase phase = feedback.getPhase();

            // The feedback state is wiped unless the phase is PLAY, CONFIRMING or WAITING.
            if (phase != HomeOfferFeedbackState.Phase.PLAY
                && phase != HomeOfferFeedbackState.Phase.CONFIRMING
                && phase != HomeOfferFeedbackState.Phase.WAITING) {
                feedback.state.reset();
            }
        }

        FirstOpenReporter.getInstance().verifyDevice(SwanApplication.appContext);
        AcquisitionController controller = SharedStateHolder.DEFAULT_CONTROLLER;
        controller.appContext = SwanApplication.appContext;
        controller.started = true;
        // compareAndSet makes the StateChangeRunnable post happen only once per controller,
        // although appContext and started are set on every foreground.
        if (controller.completed.compareAndSet(false, true)) {
            controller.postTask(new StateChangeRunnable(controller, 1));
        }
        VpnAccessGrantManager.INSTANCE.onAccountChanged();

        long now = SystemClock.elapsedRealtime();
        // With lastRefreshTime 100,000, a foreground at 159,999 returns here and one at 160,000
        // refreshes; a zero lastRefreshTime always passes.
        if (lastRefreshTime != 0L && now - lastRefreshTime < 60000L) {
            return;
        }

        lastRefreshTime = now;
        PayManager.getInstance(SwanApplication.getInstance()).refresh();

        PurchaseLinkService linkService = PurchaseLinkService.getInstance();
        linkService.resumePendingWork();

        SubscriptionCache.getInstance().enqueueListener(new EmptyPurchaseListConsumer());

        if (AuthManager.getInstance().isLoggedIn()) {
            AuthManager.getInstance().fetchUserInfo(null);
        }
    }

    // === EventBus Subscribers (all main thread) ===

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionKicked(SessionKicked event) {
        syncState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEntitlementsChanged(EntitlementsChanged event) {
        syncState();
        HomeOfferRepository.getInstance().invalidate();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEntitlementsPolled(EntitlementsPolled event) {
        // Events that TimeUtils.isSameGeneration rejects are ignored; locks are reset only on an
        // exact generation match.
        if (event == null || !TimeUtils.isSameGeneration(event.generation, AuthManager.getInstance().currentGeneration())) {
            return;
        }
        if (event.generation == AuthManager.getInstance().currentGeneration()) {
            VpnManager.getInstance().resetLocks();
        }
        TimedCache cache = TimedCache.DEFAULT;
        String linkId = event.linkId;
        boolean consumed = event.consumed;
        synchronized (cache) {
            // refresh runs before the entries are touched, under the cache monitor.
            cache.refresh();
            if (consumed && linkId != null) {
                // A consumed link id is removed only after the refresh.
                cache.entries.remove(linkId);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPurchaseAcknowledged(CacheRecord event) {
        // The record's expiresAt is compared with the auth generation; disabled records and other
        // generations are ignored.
        if (!event.enabled || event.expiresAt != AuthManager.getInstance().currentGeneration()) {
            return;
        }
        VpnManager.getInstance().resetLocks();
        HomeOfferRepository.getInstance().invalidate();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPurchaseLinked(PurchaseLinked event) {
        if (event.generation == AuthManager.getInstance().currentGeneration()) {
            VpnManager.getInstance().resetLocks();
        }
        TimedCache cache = TimedCache.DEFAULT;
        String linkId = event.linkId;
        long generation = event.generation;
        synchronized (cache) {
            cache.refresh();
            // After refresh, the id is added only when the event's generation equals the cache's
            // lastTick and the id is not empty.
            if (generation == cache.lastTick && linkId != null && !linkId.isEmpty()) {
                cache.entries.add(linkId);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceInventory(Flag event) {
        // Inventory is reported only for enabled events and a valid subscription cache, tagged
        // with the current auth generation.
        if (!event.enabled) return;
        SubscriptionCache cache = SubscriptionCache.getInstance();
        if (!cache.isCacheValid()) return;
        List subscriptions = cache.getSubscriptions();
        DeviceInventoryTracker.INSTANCE.report(
            AuthManager.getInstance().currentGeneration(),
            EdgeToEdgeHelper.extractIds(subscriptions),
            EdgeToEdgeHelper.extractKeys(subscriptions)
        );
    }
}
