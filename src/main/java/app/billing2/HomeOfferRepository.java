/*
 * Fetches the home offer for the current session's identity, caches it per identity key for three
 * minutes, and merges concurrent requests for the same key into one fetch. request answers at once
 * from the cache or the failure backoff; otherwise it registers a PendingRequest and hands it,
 * with this repository, to store.fetch. finishRequest completes that PendingRequest. The maps and
 * the generation counter are guarded by the repository's monitor. Results go out through
 * notifyCallback on the main-thread handler after the lock is released.
 */
package app.billing2;

import android.os.Handler;
import android.os.Looper;

import com.ironsource.oi_2;
import com.fenrivel.haloswan.pay.homeoffer.HomeOfferRepository.Status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

import app.adapters.DispatchHolder;
import app.ads.OfferRequestCallback;
import app.auth.AuthManager;
import app.dispatch5.TaskDispatcher;
import app.pendinglink.HttpClients;
import offerstate.OfferSubscriber;
import app.support.Cancellable;
import installation.CheckoutStateHolder;

public final class HomeOfferRepository {

    /**
     * An entry cached at t=0 is served up to t=179_999 ms and dropped by getCached at t=180_000.
     */
    private static final long CACHE_TTL_MS = 3 * 60_000L;
    /**
     * After a failed fetch, requests for the same key within five seconds get BACKOFF instead of a
     * new fetch.
     */
    private static final long FAILURE_BACKOFF_MS = 5_000L;

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    public static volatile HomeOfferRepository instance;

    public final Cancellable ioExecutor;
    public final CheckoutStateHolder store;
    public final Cancellable clock;
    public final Handler mainThread;
    /**
     * These maps are all keyed by Identity.toStorageKey(); they hold CachedOffer, PendingRequest
     * and Long failure times as raw values, read back with casts.
     */
    public final HashMap cache = new HashMap<>();
    public final HashMap pendingRequests = new HashMap<>();
    public final HashMap failedAtMs = new HashMap<>();
    /**
     * Subscribers hear about each successful fetch and each invalidate; the set is copied under
     * the lock before anyone is notified.
     */
    public final HashSet callbacks = new HashSet<>();
    /**
     * Incremented on each successful fetch and each invalidate; notifyCallback captures it, and
     * isFresh compares a response's requestId against it.
     */
    public long generation;

    public static HomeOfferRepository getInstance() {
        if (instance == null) {
            synchronized (HomeOfferRepository.class) {
                if (instance == null) {
                    instance = new HomeOfferRepository(
                            new Cancellable(11),
                            new CheckoutStateHolder(9, HttpClients.getHttpClient(), AuthManager.getInstance()),
                            new Cancellable(12),
                            new Handler(Looper.getMainLooper()));
                }
            }
        }
        return instance;
    }

    public HomeOfferRepository(Cancellable ioExecutor,
                               CheckoutStateHolder store,
                               Cancellable clock,
                               Handler mainThread) {
        this.ioExecutor = ioExecutor;
        this.store = store;
        this.clock = clock;
        this.mainThread = mainThread;
    }

    public void request(OfferCallback callback) {
        ioExecutor.getClass();
        Identity identity = Identity.fromSession();
        // With no session identity nothing is cached or fetched; the caller just gets NO_IDENTITY.
        if (identity == null) {
            notifyCallback(callback, OfferRequestCallback.ofStatus(Status.NO_IDENTITY));
            return;
        }

        String key = identity.toStorageKey();
        PendingRequest toFetch = null;
        OfferRequestCallback immediate;

        // Cache lookup, joining and registration share one lock, so two callers for the same key
        // cannot both start a fetch.
        synchronized (this) {
            HomeOffer cached = this.getCached(identity);
            if (cached != null) {
                immediate = new OfferRequestCallback(Status.SUCCESS, cached);
            } else {
                PendingRequest inFlight = (PendingRequest) pendingRequests.get(key);
                if (inFlight != null) {
                    // A fetch for this key is already running; this callback waits on it instead
                    // of starting a second one.
                    inFlight.callbacks.add(callback);
                    return;
                }
                Long failedAt = (Long) failedAtMs.get(key);
                if (failedAt != null) {
                    clock.getClass();
                    // A failure at 10_000 ms and a request at 13_000 ms give 3_000 < 5_000, so
                    // BACKOFF. At 15_000 ms the gap equals 5_000 and a new fetch starts.
                    if (System.currentTimeMillis() - failedAt < FAILURE_BACKOFF_MS) {
                        immediate = OfferRequestCallback.ofStatus(Status.BACKOFF);
                    } else {
                        immediate = null;
                        toFetch = new PendingRequest(identity);
                        toFetch.callbacks.add(callback);
                        pendingRequests.put(key, toFetch);
                    }
                } else {
                    immediate = null;
                    toFetch = new PendingRequest(identity);
                    toFetch.callbacks.add(callback);
                    pendingRequests.put(key, toFetch);
                }
            }
        }

        // Notification and the fetch happen after the lock is released, so store.fetch never runs
        // while the repository monitor is held.
        if (immediate != null) {
            notifyCallback(callback, immediate);
        } else if (toFetch != null) {
            try {
                store.fetch(toFetch.identity, new DispatchHolder(7, this, toFetch, false));
            } catch (Throwable t) {
                this.finishRequest(toFetch, null, t);
            }
        }
    }

    /**
     * Reads the generation and session identity under the lock, then posts them with the result
     * and callback to the main-thread handler in an oi_2 task.
     */
    public void notifyCallback(OfferCallback callback, OfferRequestCallback result) {
        long stamp;
        Identity idNow;
        synchronized (this) {
            stamp = generation;
            ioExecutor.getClass();
            idNow = Identity.fromSession();
        }
        Handler dispatcher = mainThread;
        oi_2 task = new oi_2(this, result, stamp, idNow, callback);
        dispatcher.post(task);
    }

    public void finishRequest(PendingRequest pending, HomeOffer offer, Throwable error) {
        ArrayList list = new ArrayList();
        ArrayList toFetch;
        OfferRequestCallback response;
        synchronized (this) {
            // Only the PendingRequest still registered for this key may complete; one dropped by
            // invalidate returns here without notifying anyone.
            if (pendingRequests.get(pending.identity.toStorageKey()) != pending) return;
            pendingRequests.remove(pending.identity.toStorageKey());
            toFetch = new ArrayList(pending.callbacks);
            ioExecutor.getClass();
            // If the session changed during the fetch, the result is neither cached nor counted as
            // a failure; waiters get STALE_IDENTITY.
            if (!pending.identity.equals(Identity.fromSession())) {
                response = OfferRequestCallback.ofStatus(Status.STALE_IDENTITY);
            } else if (error != null || offer == null) {
                clock.getClass();
                // A null offer without an error also counts as a failure and starts the backoff
                // window.
                failedAtMs.put(pending.identity.toStorageKey(), System.currentTimeMillis());
                if (error == null) new IllegalStateException("empty Home Offer response");
                response = new OfferRequestCallback(Status.FAILURE, null);
            } else {
                // A new offer moves the generation on, so responses whose requestId holds an
                // earlier generation stop passing isFresh.
                generation += 1L;
                failedAtMs.remove(pending.identity.toStorageKey());
                clock.getClass();
                cache.put(pending.identity.toStorageKey(),
                        new CachedOffer(offer, System.currentTimeMillis()));
                response = new OfferRequestCallback(Status.SUCCESS, offer);
                // Only successes are broadcast to subscribers; a failure reaches only the
                // callbacks that asked.
                list.addAll(this.callbacks);
            }
        }
        int loopIndex = 0;
        int limit = toFetch.size();
        while (loopIndex < limit) {
            notifyCallback((OfferCallback) toFetch.get(loopIndex++), response);
        }
        int j = 0;
        int limit2 = list.size();
        while (j < limit2) {
            OfferSubscriber subscription = (OfferSubscriber) list.get(j++);
            // Each subscriber is wrapped in an OfferDeliveryTask, which checks again that it is
            // still registered when the result arrives.
            notifyCallback(new OfferDeliveryTask(this, subscription), response);
        }
    }

    public void invalidate() {
        ArrayList list;
        ArrayList callbackList = new ArrayList();
        synchronized (this) {
            // Bumping the generation makes any RevalidationCallback created before this point
            // report STALE_IDENTITY.
            generation += 1L;
            list = new ArrayList(callbacks);
            cache.clear();
            for (PendingRequest pending : (Collection<PendingRequest>) pendingRequests.values()) {
                callbackList.addAll(pending.callbacks);
            }
            // With the pending map emptied, finishRequest for those fetches returns early, without
            // caching or notifying.
            pendingRequests.clear();
        }

        OfferRequestCallback response = OfferRequestCallback.ofStatus(Status.STALE_IDENTITY);

        for (Object o : callbackList) {
            notifyCallback((OfferCallback) o, response);
        }

        for (Object o : list) {
            OfferSubscriber subscription = (OfferSubscriber) o;
            Handler dispatcher = mainThread;
            Objects.requireNonNull(subscription);
            // Subscribers are told about the invalidation through a TaskDispatcher posted to the
            // main thread, not through notifyCallback.
            TaskDispatcher task = new TaskDispatcher(subscription, 6);
            dispatcher.post(task);
        }
    }

    /**
     * Returns cached offer for identity, or null if missing/expired.
     */
    public synchronized HomeOffer getCached(Identity identity) {
        CachedOffer entry = (CachedOffer) cache.get(identity.toStorageKey());
        if (entry == null) return null;
        clock.getClass();
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - entry.cachedAtMs >= CACHE_TTL_MS) {
            cache.remove(identity.toStorageKey());
            return null;
        }
        return entry.offer;
    }

    /**
     * Returns true if the result is a successful one from the current repository
     * generation and the given identity still matches the current session.
     */
    public synchronized boolean isFresh(OfferRequestCallback response, Identity identity) {
        if (response == null || response.source != Status.SUCCESS) return false;

        long requestId = response.requestId;

        // Negative request ids are never fresh
        if (requestId < 0) return false;

        // The result must come from the current repository generation
        if (requestId != generation) return false;

        if (identity == null) return false;

        // The current session must still match the given identity
        ioExecutor.getClass();
        if (!identity.equals(Identity.fromSession())) return false;

        return true;
    }
}
