/*
 * Feeds a batch of server subscription records into one shared LifecycleStore for the identity
 * that claimed them. While the batch runs, that identity is exposed through a thread-local.
 */
package subscription;

import mp4.PreferenceHolder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.fenrivel.haloswan.SwanApplication;

import app.callbacks.AppHandlers;

import app.billing.CheckoutStore;

import org.apache.commons.lang3.function.x0_2;
import org.json.JSONArray;

import app.billing2.Identity;

/** Validates server chains using the current authenticated owner. */
public abstract class SubscriptionSync {
    public static final ThreadLocal<Identity> currentSource = new ThreadLocal<>();
    public static LifecycleStore store;
    /**
     * Synchronized lazy setup: the store and its preferences are built on first use, which needs
     * SwanApplication.appContext to be set.
     */
    public static synchronized LifecycleStore getStore() {
        if (store == null) {
            SharedPreferences prefs = SwanApplication.appContext.getSharedPreferences(
                    "subscription_lifecycle_observation_v1", Context.MODE_PRIVATE);
            store = new LifecycleStore(new PreferenceHolder(prefs, 29), new x0_2(15));
        }
        return store;
    }

    public static void applyRecords(JSONArray records, Identity claimedSource) {
        if (records == null || claimedSource == null) {
            return;
        }
        Context context = SwanApplication.appContext;
        Handler mainHandler = AppHandlers.mainHandler;
        if (context == null) {
            return;
        }
        // Set only for the loop. The finally block removes it on every exit, including the early
        // return.
        currentSource.set(claimedSource);
        try {
            for (int i = 0; i < records.length(); i++) {
                // The session is checked again before each record, so a batch stops as soon as the
                // signed-in identity changes. Records already stored stay.
                if (!claimedSource.equals(Identity.fromSession())) {
                    return;
                }
                SubscriptionRecord record = SubscriptionRecord.fromJson(records.optJSONObject(i));
                if (record == null) {
                    continue;
                }
                // The owner key is the claimed identity's storage key passed through
                // CheckoutStore.sha256Hex. Each record is stamped with the current wall-clock
                // time.
                getStore().record(CheckoutStore.sha256Hex(claimedSource.toStorageKey()), record,
                        System.currentTimeMillis());
            }
        } finally {
            currentSource.remove();
        }
    }
}
