/*
 * Runs one PayManager action, picked by kind: 0 finishes a query, 1 refreshes, and 2 copies fresh
 * cached product prices into the shared CountryRules and the "subscriptionPrefs" preferences. Any
 * other kind notifies a state change. The task has no state beyond the manager and the kind.
 */
package app.billing;

import android.content.SharedPreferences;

import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.pay.PayManager;
import com.fenrivel.haloswan.ui.model.SubscriptionInfo;
import app.prefs.SubscriptionPriceWriter;
import app.teltetor.CountryRules;

import java.util.Map;

public final class PayTask implements Runnable {
    public final int kind;
    public final PayManager owner;

    public PayTask(PayManager owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        PayManager mgr = this.owner;
        switch (this.kind) {
            case 0:
                mgr.onQueryFinished();
                return;
            case 1:
                mgr.refresh();
                return;
            case 2:
                Map prices = (Map) mgr.productDetails.getValue();
                if (mgr.productsLoaded) {
                    long lastFetchMs = mgr.productsQueriedAt;
                    long nowMs = System.currentTimeMillis();
                    // Needs a recorded fetch time that is not in the future; if the clock has
                    // moved backwards, nowMs is smaller and the update is skipped.
                    if (lastFetchMs > 0 && nowMs >= lastFetchMs) {
                        long ageMs = nowMs - lastFetchMs;
                        // Six hours in milliseconds (6 × 3600 × 1000). A fetch 5 hours old
                        // (18,000,000 ms) is still used; one 7 hours old is not.
                        long cacheMaxAgeMs = 21_600_000L;
                        if (ageMs <= cacheMaxAgeMs && mgr.productsQueriedAt > 0 && prices != null && !prices.isEmpty()) {
                            SubscriptionInfo info = mgr.buildSubscriptionInfo(prices);
                            CountryRules cfg = CountryRules.getInstance();
                            // The shared rules object is locked so that readers synchronized on it
                            // see the new info as a whole.
                            synchronized (cfg) {
                                cfg.subscription = info;
                            }
                            // Mode 0 is MODE_PRIVATE. The writer gets the info and the fetch
                            // timestamp and is handed the editor, and apply writes it
                            // asynchronously.
                            SharedPreferences prefs = SwanApplication.appContext.getSharedPreferences("subscriptionPrefs", 0);
                            long ts = mgr.productsQueriedAt;
                            SubscriptionPriceWriter writer = new SubscriptionPriceWriter(info, ts);
                            SharedPreferences.Editor ed = prefs.edit();
                            writer.accept(ed);
                            ed.apply();
                            return;
                        }
                    }
                }
                // Stale, missing or empty prices leave both the rules and the preferences
                // untouched.
                return;
            default:
                mgr.notifyStateChanged();
                return;
        }
    }
}
