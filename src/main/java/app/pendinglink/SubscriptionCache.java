/*
 * Caches this device's subscription list behind the object's lock, with the loading flag keeping a
 * second request from starting while one is outstanding. enqueueListener either delivers a fresh
 * copy or queues the listener and claims a load. The HTTP answer returns through Answer on the
 * main thread, and onLoaded stores it, drains the queue and posts the events.
 */
package app.pendinglink;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.auth.SubscriptionInfo2;
import app.auth.SubscriptionsCallback;
import app.auth.SubscriptionsListener;
import app.teltetor.VpnManager;

import com.fenrivel.haloswan.SwanApplication;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Objects;

import okhttp3.Request;
import pay.model.DeviceSubscriptionsUpdated;
import pay.model.Flag;

/**
 * The subscriptions of this device from the backend (GET /api/v1/app/me/subscriptions with the
 * device id), kept for five minutes. Listeners get the list on the main thread, null when the
 * request failed. A load posts DeviceSubscriptionsUpdated and Flag(true).
 */
public final class SubscriptionCache {
    /**
     * Age is measured on elapsedRealtime, which keeps counting through sleep and ignores
     * wall-clock changes: a list loaded at 1,000,000 ms is fresh until 1,299,999 and stale from
     * 1,300,000.
     */
    public static final long MAX_AGE_MS = 300_000L;

    public static volatile SubscriptionCache instance;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ArrayList<SubscriptionListener> listeners = new ArrayList<>();
    /**
     * Null until the first successful load and after invalidate; a failed load keeps the previous
     * list and its loadedAt.
     */
    public ArrayList<SubscriptionInfo2> subscriptions;
    public long loadedAt;
    /** Advanced by invalidate, so an answer started before it is dropped. */
    public long generation;
    /**
     * True while a request is outstanding, so concurrent callers join the listener queue instead
     * of sending a second request.
     */
    public boolean loading;

    public static SubscriptionCache getInstance() {
        if (instance == null) {
            synchronized (SubscriptionCache.class) {
                if (instance == null) {
                    instance = new SubscriptionCache();
                }
            }
        }
        return instance;
    }

    public final synchronized boolean isCacheValid() {
        return subscriptions != null && SystemClock.elapsedRealtime() - loadedAt < MAX_AGE_MS;
    }

    /** The loaded subscriptions, empty before the first load. */
    public final synchronized ArrayList getSubscriptions() {
        // A copy is returned, so callers never hold the cached list itself; this getter ignores
        // age, unlike getCachedSubscriptions.
        return subscriptions == null ? new ArrayList() : new ArrayList(subscriptions);
    }

    /** The subscriptions while they are fresh, else null. */
    public final synchronized ArrayList getCachedSubscriptions() {
        return isCacheValid() ? new ArrayList(subscriptions) : null;
    }

    public final synchronized void invalidate() {
        subscriptions = null;
        loadedAt = 0L;
        generation++;
        loading = false;
        // Listeners that waited for the dropped load get a new one.
        if (!listeners.isEmpty()) enqueueListener(null);
    }

    /** Hands the subscriptions to the listener: the fresh ones at once, else after a load. */
    public final void enqueueListener(SubscriptionListener listener) {
        ArrayList cached;
        boolean start;
        long requestGeneration;
        synchronized (this) {
            cached = getCachedSubscriptions();
            // A listener is queued only when it can't be served now; a null listener queues
            // nothing but can still start a load.
            if (cached == null && listener != null) {
                listeners.add(listener);
            }
            start = cached == null && !loading;
            if (start) {
                loading = true;
            }
            requestGeneration = generation;
        }
        // Even ready data is handed over through a posted Delivery, so on this path the listener
        // is called on the main thread and not inside the caller.
        if (cached != null) {
            if (listener != null) {
                mainHandler.post(new Delivery(listener, cached));
            }
            return;
        }
        // requestGeneration was read under the lock, which ties the answer to the generation
        // current when this load was claimed.
        if (start) {
            fetch(requestGeneration);
        }
    }

    public final void fetch(long requestGeneration) {
        String deviceId = VpnManager.getInstance().settings.deviceId;
        String url = SwanApplication.getInstance().configLoader.get("host.api.example", "https://api.example")
                + "/api/v1/app/me/subscriptions?deviceId=" + Uri.encode(deviceId == null ? "" : deviceId);
        Request request = new Request.Builder()
                .url(url)
                .header("X-Product-Id", "YOUR_PRODUCT_ID")
                .get()
                .build();
        try {
            FirebasePerfOkHttpClient.enqueue(HttpClients.getHttpClient().newCall(request),
                    new SubscriptionsCallback(new Answer(this, requestGeneration)));
        } catch (RuntimeException e) {
            new Answer(this, requestGeneration).onSubscriptions(null);
        }
    }

    /** Applies a load on the main thread; a load from before an invalidate is dropped. */
    public final void onLoaded(long requestGeneration, ArrayList<SubscriptionInfo2> loaded) {
        ArrayList<SubscriptionListener> waiting;
        boolean changed;
        synchronized (this) {
            if (requestGeneration != generation) {
                return;
            }
            loading = false;
            changed = false;
            // A null answer counts as a failure: listeners get null, but the old list and its
            // timestamp stay and no events are posted.
            if (loaded != null) {
                changed = !sameIds(subscriptions, loaded);
                subscriptions = new ArrayList<>(loaded);
                loadedAt = SystemClock.elapsedRealtime();
            }
            // Waiting listeners are taken under the lock and called after it is released, each
            // with its own copy, so a listener may call back into the cache.
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (SubscriptionListener listener : waiting) {
            listener.onSubscriptionsLoaded(loaded == null ? null : new ArrayList(loaded));
        }
        if (loaded != null) {
            EventBus.getDefault().post(new DeviceSubscriptionsUpdated(changed));
            EventBus.getDefault().post(new Flag(true));
        }
    }

    /**
     * Order-sensitive: lists match only if every position has the same id and status. For example,
     * previous [A active] and loaded [A expired] give false, and a null previous also gives false,
     * so the first load reports a change.
     */
    public static boolean sameIds(ArrayList<SubscriptionInfo2> previous, ArrayList<SubscriptionInfo2> loaded) {
        if (previous == null || previous.size() != loaded.size()) {
            return false;
        }
        for (int i = 0; i < loaded.size(); i++) {
            SubscriptionInfo2 a = previous.get(i);
            SubscriptionInfo2 b = loaded.get(i);
            if (a == null || b == null || !Objects.equals(a.id, b.id) || !Objects.equals(a.status, b.status)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Carries the generation from fetch to onLoaded and posts the result to the main thread, since
     * the HTTP callback may arrive off it.
     */
    public static final class Answer implements SubscriptionsListener {
        public final SubscriptionCache cache;
        public final long generation;

        public Answer(SubscriptionCache cache, long generation) {
            this.cache = cache;
            this.generation = generation;
        }

        @Override
        public void onSubscriptions(final ArrayList<SubscriptionInfo2> subscriptions) {
            cache.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    cache.onLoaded(generation, subscriptions);
                }
            });
        }
    }

    public static final class Delivery implements Runnable {
        public final SubscriptionListener listener;
        public final ArrayList subscriptions;

        public Delivery(SubscriptionListener listener, ArrayList subscriptions) {
            this.listener = listener;
            this.subscriptions = subscriptions;
        }

        @Override
        public void run() {
            listener.onSubscriptionsLoaded(subscriptions);
        }
    }
}
