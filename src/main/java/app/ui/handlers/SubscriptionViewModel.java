/*
 * Builds the subscription screen's state from a pending-link subscription list, the account's user
 * info and subscriptions, and a per-account SubscriptionCache, and publishes it as a
 * PurchaseSnapshot in applyCachedState. refresh either serves cached data or starts fetches
 * counted in pendingRequests, which onRequestFinished counts down before caching and publishing
 * the combined result. publishState and currentUserId act as generations: resetSession bumps them
 * on an account change, and isCurrent rejects results carrying old values. EventBus handlers run
 * on the main thread; registration starts in the constructor and ends in onCleared.
 */
package app.ui.handlers;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import app.auth.AuthManager;
import app.auth.SubscriptionInfo2;
import app.billing.TokenSlot;
import app.billing.CachedSubscription;
import app.billing.PurchaseSessionState;
import app.billing.SubscriptionCache;
import com.fenrivel.haloswan.R;
import pay.model.EntitlementsChanged;
import pay.model.EntitlementsPolled;
import pay.model.Flag;
import pay.model.PurchaseLinked;
import pay.model.SessionKicked;
import insets.EdgeToEdgeHelper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import app.cache.CacheRecord;
import refresh.RefreshTask;
import retry.RetryBudget;
import app.teltetor.VpnManager;

// Holds the subscription screen state. Cached data is served when it is
// fresh; otherwise fetches are started and a PurchaseSnapshot is published
// after every change. Results are checked against the request generation
// and the current account before they are applied.
public final class SubscriptionViewModel extends AndroidViewModel {

    /**
     * Starts as an empty snapshot: no devices, not loading, no error.
     */
    public final MutableLiveData applyCachedState;
    public SubscriptionInfo2 primaryDevice;
    public SubscriptionInfo2 secondaryDevice;
    public List devices;
    /**
     * Fetches still outstanding for the current refresh: 3 when logged in, 1 otherwise. While it
     * is above 0, the snapshot shows loading.
     */
    public int pendingRequests;
    public int errorMessageRes;
    /**
     * Bumped on each network-error completion, so repeated errors still produce distinct
     * snapshots.
     */
    public long errorCount;
    public final RetryBudget retryPolicy = new RetryBudget();
    public final SubscriptionCache cache = SubscriptionCache.instance;
    public final PurchaseSessionState isSessionCurrent = new PurchaseSessionState();
    /**
     * Starts at -1, so the first resetSession treats any other generation as a new account.
     */
    public long currentUserId = -1;
    public final AuthManager session = AuthManager.getInstance();

    /**
     * Cache slot generation captured when a refresh starts; isCacheCurrent compares it with the
     * slot's current one.
     */
    public long deviceVersion;

    /**
     * VpnManager.readDuration() captured when a refresh starts and compared again in
     * isCacheCurrent.
     */
    public long entitlementVersion;

    public boolean hasNetworkError;
    /**
     * Main-looper handler used for the delayed retry; onCleared removes everything queued on it.
     */
    public final Handler isSnapshotCurrent = new Handler(Looper.getMainLooper());
    public final RefreshTask retryRunnable;
    public final RefreshTask refreshRunnable;
    /**
     * Request generation bumped by refresh, resetSession and onCleared; fetch listeners carry it
     * and isCurrent checks it.
     */
    public long publishState;
    /**
     * Allows at most one delayed retry to be queued; resetSession clears it together with the
     * queued runnable.
     */
    public boolean retryScheduled;
    public boolean cleared;
    public boolean settled;
    /**
     * True while the profile screen is resumed; the 60 s refresh runs only then.
     */
    public boolean isStale;

    public SubscriptionViewModel(Application application) {
        super(application);
        applyCachedState = new MutableLiveData(new PurchaseSnapshot(null, null, Collections.EMPTY_LIST, false, 0, 0L, false, false));
        devices = Collections.EMPTY_LIST;
        refreshRunnable = new RefreshTask(this, 10);
        retryRunnable = new RefreshTask(this, 1);
        // Registers the @Subscribe methods below; onCleared unregisters them, since the bus keeps
        // a reference to this model.
        EventBus.getDefault().register(this);
    }

    @Override
    public final void onCleared() {
        cleared = true;
        // The bump makes results of fetches still running fail isCurrent.
        publishState += 1L;
        isSnapshotCurrent.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Both the request generation and the account generation must match. For example, a result
     * tagged 4 while publishState is 5 returns false. On a mismatch resetSession runs, which
     * changes nothing unless the account changed.
     */
    public final boolean isCurrent(long recvState, long currentState) {
        if (!cleared && recvState == publishState && currentState == session.currentGeneration())
            return true;
        resetSession();
        return false;
    }

    /**
     * pendingRequests is set to 0 so loading ends. When the pending-link cache is valid, its list
     * overrides the cached secondary entry and devices.
     */
    public final void applyCached(CachedSubscription agg) {
        primaryDevice = agg.result;
        secondaryDevice = agg.fallback;
        devices = agg.purchases;
        if (app.pendinglink.SubscriptionCache.getInstance().isCacheValid()) {
            applyDevices(app.pendinglink.SubscriptionCache.getInstance().getSubscriptions());
        }
        pendingRequests = 0;
    }

    /**
     * Both values are derived from the same list, so they stay consistent with each other.
     */
    public final void applyDevices(List secondaryList) {
        secondaryDevice = EdgeToEdgeHelper.findEntitlement(secondaryList);
        devices = EdgeToEdgeHelper.copyEntries(secondaryList);
    }

    // Called as each pending fetch completes. Once all of them are done the
    // result is stored in the cache, and a retry may be scheduled when an
    // entry has no end date.
    public final void onRequestFinished() {
        // Example: a logged-in refresh sets 3; only the third call reaches 0, and only then do
        // caching, error reporting and the retry check run.
        int t = this.pendingRequests;
        int remaining = t - 1;
        this.pendingRequests = remaining;

        boolean wantsQuickRetry = false;
        if (remaining == 0 && this.retryPolicy.needsRefresh(this.currentUserId)) {
            wantsQuickRetry = true;
        }

        // If the slot generation or VPN duration changed since the refresh started, nothing is
        // published; once all fetches are done, a forced refresh starts over.
        if (!isCacheCurrent()) {
            if (this.pendingRequests == 0) {
                this.refresh(true);
            }
            return;
        }

        this.checkHaloEntitlement();

        int v = this.pendingRequests;
        if (v == 0 && this.hasNetworkError) {
            this.errorMessageRes = R.string.native_auth_network_error;
            this.errorCount = (this.errorCount + 1);
        }

        if (v == 0 && !this.hasNetworkError && this.session.isLoggedIn()) {
            SubscriptionCache cache = this.cache;
            long userId = this.currentUserId;
            long version = this.deviceVersion;
            long nowMs = SystemClock.elapsedRealtime();
            CachedSubscription snapshot = new CachedSubscription(this.primaryDevice, this.secondaryDevice, this.devices);
            boolean stored;
            synchronized (cache) {
                // When the slot refuses the snapshot, the data isn't published and a forced
                // refresh starts instead.
                stored = cache.slot.store(userId, version, nowMs, snapshot);
            }
            if (!stored) {
                this.refresh(true);
                return;
            }
        }

        this.publish(false);
        // The data is published first, so the screen shows it while the quick retry runs.
        if (wantsQuickRetry) {
            this.refresh(true);
            return;
        }
        if (this.pendingRequests != 0 || this.retryScheduled)
            return;

        SubscriptionInfo2 primary = this.primaryDevice;
        SubscriptionInfo2 secondary = this.secondaryDevice;
        // A 3 s retry is queued when the primary or secondary entry is present with a blank
        // endingAt, or when on the free tier with no primary. For example, a primary with endingAt
        // "  " schedules it.
        if (!(EdgeToEdgeHelper.isPresent(primary) && (primary.endingAt == null || primary.endingAt.trim().isEmpty()))
                && !(EdgeToEdgeHelper.isPresent(secondary) && (secondary.endingAt == null || secondary.endingAt.trim().isEmpty()))) {
            if (!this.session.isFreeTier() || this.primaryDevice != null)
                return;
        }

        this.retryScheduled = true;
        this.isSnapshotCurrent.postDelayed(this.retryRunnable, 3000L);
    }

    /**
     * Locks the cache and then the slot, in the same order as refresh; keeping one order avoids a
     * lock-order deadlock.
     */
    public final boolean isCacheCurrent() {
        long currDevVersion = this.deviceVersion;
        SubscriptionCache cache = this.cache;
        long generation;
        synchronized (cache) {
            TokenSlot store = cache.slot;
            synchronized (store) {
                generation = store.generation;
            }
        }
        return currDevVersion == generation
                && this.entitlementVersion == VpnManager.getInstance().readDuration();
    }

    /**
     * A subscribed purchase session that sees a logged-in poll under a different generation
     * records that generation as endTime and stops being subscribed; any other case resets it.
     * Then resetSession runs, and a forced refresh follows when polled.
     */
    public final void onSessionChanged(boolean isPolled) {
        long currAcc = session.currentGeneration();

        boolean hasUserAcc = (isPolled && session.isLoggedIn());

        if (isSessionCurrent.subscribed && hasUserAcc && currAcc != isSessionCurrent.startTime) {
            isSessionCurrent.endTime = currAcc;
            isSessionCurrent.subscribed = false;
        } else {
            isSessionCurrent.reset();
        }

        resetSession();
        if (isPolled) {
            refresh(true);
        }
    }

    public final void publish(boolean needsNetwork) {
        if (!cleared) {
            PurchaseSnapshot snapshot = new PurchaseSnapshot(primaryDevice,
                    secondaryDevice,
                    devices,
                    pendingRequests > 0,
                    errorMessageRes,
                    errorCount,
                    needsNetwork,
                    isSessionCurrent.restored);
            applyCachedState.setValue(snapshot);
        }
    }

    // Serves cached data when it is fresh. Otherwise, if the retry budget
    // allows it, starts the fetches: one through the repository, and two more
    // through the account when logged in.
    public final void refresh(boolean forceRefresh) {
        final SubscriptionCache cache = this.cache;
        final AuthManager auth = this.session;
        // Runs first so an account switch clears old data before the cache decision below.
        this.resetSession();

        if (this.cleared)
            return;

        final long nowMs = SystemClock.elapsedRealtime();

        // The caches are consulted only for a non-forced refresh with nothing in flight.
        if (!forceRefresh && this.pendingRequests == 0) {
            // When logged out, the pending-link cached list is served if it exists.
            boolean staleCacheOk = (!auth.isLoggedIn());

            if (staleCacheOk) {
                ArrayList cachedList = app.pendinglink.SubscriptionCache.getInstance().getCachedSubscriptions();
                if (cachedList != null) {
                    this.applyDevices(cachedList);
                    this.errorMessageRes = 0;
                    this.checkHaloEntitlement();
                    this.publish(false);
                    return;
                }
            }

            CachedSubscription cached = null;
            if (auth.isLoggedIn()) {
                cached = cache.getCached(this.currentUserId, nowMs);
            }

            if (cached != null) {
                this.applyCached(cached);
                this.checkHaloEntitlement();
                this.publish(false);
                return;
            }
        }

        if (forceRefresh) {
            VpnManager.getInstance().resetLocks();
        }

        // When the retry budget refuses, nothing starts and pendingRequests keeps its value.
        if (!this.retryPolicy.tryAcquire(this.currentUserId, nowMs, forceRefresh))
            return;
        long generation;
        synchronized (cache) {
            TokenSlot store = cache.slot;
            synchronized (store) {
                generation = store.generation;
            }
        }
        this.deviceVersion = generation;
        this.entitlementVersion = VpnManager.getInstance().readDuration();
        // Fetches started below carry startState; any later refresh, reset or clear bumps
        // publishState and makes them stale.
        long startState = this.publishState + 1;
        this.publishState = startState;
        long staleState = this.currentUserId;

        // 3 counts the pending-link listener plus user info and subscriptions; 1 counts the
        // listener alone.
        this.pendingRequests = auth.isLoggedIn() ? 3 : 1;
        this.errorMessageRes = 0;
        this.hasNetworkError = false;
        this.publish(false);

        RefreshListener pathListener = new RefreshListener(this, startState, staleState);
        if (forceRefresh) {
            // A forced refresh invalidates the pending-link cache before the listener is queued.
            app.pendinglink.SubscriptionCache.getInstance().invalidate();
        }
        app.pendinglink.SubscriptionCache.getInstance().enqueueListener(pathListener);

        if (auth.isLoggedIn()) {
            auth.fetchUserInfo(new AccountDeletionCallback(this, startState, staleState));
            auth.fetchSubscriptions(new AccountDeletionCallback(this, startState, staleState));
        }
    }

    // Resets all per-account state once the account generation has changed,
    // then reloads whatever cached data exists for the new account.
    public final void resetSession() {
        final AuthManager auth = this.session;
        long currIdentifier = auth.currentGeneration();
        // Returns at once while the generation is unchanged, so handlers can call it first
        // cheaply.
        if (this.currentUserId == currIdentifier)
            return;

        this.publishState++;
        this.currentUserId = currIdentifier;
        RetryBudget limiter = this.retryPolicy;
        // The retry budget is rebound to the new account with position -1 and both flags cleared.
        limiter.generation = currIdentifier;
        limiter.position = -1;
        limiter.pending = false;
        limiter.active = false;
        PurchaseSessionState session = this.isSessionCurrent;
        // The purchase session survives the switch only while subscribed, or when the new
        // generation equals the endTime recorded by onSessionChanged.
        if (!session.subscribed && currIdentifier != session.endTime) {
            session.reset();
        }

        this.pendingRequests = 0;
        this.primaryDevice = null;
        this.secondaryDevice = null;
        this.devices = Collections.EMPTY_LIST;
        this.retryScheduled = false;
        // The queued retry belonged to the old account and is dropped.
        this.isSnapshotCurrent.removeCallbacks(this.retryRunnable);
        this.errorMessageRes = 0;

        CachedSubscription cached = null;
        if (auth.isLoggedIn()) {
            cached = this.cache.getCached(currIdentifier, SystemClock.elapsedRealtime());
        }

        // Cached account data comes first; otherwise the valid pending-link list is used.
        if (cached != null) {
            this.applyCached(cached);
        } else if (app.pendinglink.SubscriptionCache.getInstance().isCacheValid()) {
            this.applyDevices(app.pendinglink.SubscriptionCache.getInstance().getSubscriptions());
        }

        this.publish(false);
    }

    // Marks the session as restored when an owned, active "halo" entry matches
    // one of the SKUs the session is waiting for.
    public final void checkHaloEntitlement() {
        // restored becomes true only if it isn't already, and currentUserId equals both endTime
        // and lastQueryTime, and the account is logged in on the free tier, and an owned, active,
        // non-orphan halo id is in skus. Example: all three at 42 and an owned halo id "x" listed
        // in skus set it.
        HashSet ownedSkus = new HashSet();
        final AuthManager accountInfo = this.session;
        if (accountInfo.isLoggedIn()) {
            List purchasesCache = app.pendinglink.SubscriptionCache.getInstance().getSubscriptions();
            for (int i = 0; i < purchasesCache.size(); i++) {
                SubscriptionInfo2 current = (SubscriptionInfo2) purchasesCache.get(i);
                if (current != null && current.isActive() && current.owner && !current.orphan) {
                    if (current.id != null && "halo".equals(current.productKey)) {
                        ownedSkus.add(current.id);
                    }
                }
            }
        }
        final long accountIdentifier = this.currentUserId;
        final boolean validPurchases = accountInfo.isLoggedIn() && accountInfo.isFreeTier();
        final PurchaseSessionState sessionRegistry = this.isSessionCurrent;

        if (sessionRegistry.restored)
            return;
        if (accountIdentifier != sessionRegistry.endTime)
            return;
        if (accountIdentifier != sessionRegistry.lastQueryTime)
            return;
        if (validPurchases) {
            for (Object anySku : ownedSkus) {
                if (sessionRegistry.skus.contains(anySku)) {
                    sessionRegistry.restored = true;
                    break;
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceInventory(Flag event) {
        // Disabled flags are ignored. After applying the pending-link list, this account's cache
        // entry is updated with the new secondary entry and devices.
        if (!event.enabled || cleared)
            return;
        resetSession();
        applyDevices(app.pendinglink.SubscriptionCache.getInstance().getSubscriptions());
        cache.updateCached(currentUserId, secondaryDevice, devices);
        checkHaloEntitlement();
        publish(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEntitlementsChanged(EntitlementsChanged event) {
        if (cleared)
            return;
        resetSession();
        checkHaloEntitlement();
        publish(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEntitlementsPolled(EntitlementsPolled event) {
        // Only a poll for the current account generation forces a refresh.
        if (event.generation == this.session.currentGeneration())
            this.refresh(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPurchase(CacheRecord event) {
        if (!event.enabled)
            return;
        // expiresAt is compared with the account generation, and a match forces a refresh.
        if (event.expiresAt == this.session.currentGeneration())
            this.refresh(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    // Remembers the linked account generation so a later entitlement check
    // can mark the session as restored, then forces a refresh.
    public void onPurchaseLinked(PurchaseLinked event) {
        if (event.generation != this.session.currentGeneration())
            return;
        long generation = event.generation;
        PurchaseSessionState state = this.isSessionCurrent;
        // Since && binds tighter, this reads (subscribed and generation differs from startTime) or
        // generation equals endTime.
        if (state.subscribed && generation != state.startTime || generation == state.endTime) {
            state.lastQueryTime = generation;
        }
        this.refresh(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionKicked(SessionKicked event) {
        this.resetSession();
        this.refresh(true);
    }
}
