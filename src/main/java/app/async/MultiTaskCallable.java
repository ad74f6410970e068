/*
 * Wraps several unrelated background jobs in one Callable, picked by taskId: rebuilding cached
 * subscription prices from shared preferences, running Commons Lang failable callables, and
 * building a sorted list of installed apps that hold the internet permission. The payload is cast
 * inside the matching case, so its type must match the id. Both fields are final and set once by
 * the constructor, so call() carries no state between runs. Any id without a case yields null.
 */
package app.async;

import app.prefs.AppPrefs;
import app.teltetor.AppSelectorStore;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.fenrivel.haloswan.ui.model.SelectedApplicationItem;
import com.fenrivel.haloswan.ui.model.SubscriptionInfo;

import net.ip.TorrentClientPackages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.Functions;
import org.apache.commons.lang3.function.Failable;
import org.apache.commons.lang3.function.FailableCallable;

/**
 * Runs one of several unrelated jobs chosen by taskId. The payload must have the type that the
 * chosen case casts it to, or a ClassCastException is thrown. Ids 0, 1, 3, 6, 7 and the default
 * (library roles that no app code constructs) stand in leftout/app/async/MultiTaskCallable.java.
 */
public final class MultiTaskCallable implements Callable {
    /**
     * Selects the job: 2 gives cached prices, 4 and 5 run failable callables, 8 gives the app
     * catalog, and any other value returns null.
     */
    public final int taskId;
    /**
     * Must be an AppPrefs for 2, a Functions.FailableCallable for 4, a FailableCallable for 5 and
     * an AppSelectorStore for 8, or call() throws ClassCastException.
     */
    public final Object payload;


    /**
     * The payload comes first and the id second.
     */
    public MultiTaskCallable(Object payload, int taskId) {
        this.taskId = taskId;
        this.payload = payload;
    }

    @Override
    public final Object call() throws IOException {
        Object value;
        switch (this.taskId) {
            case 2:
                AppPrefs appPrefs = (AppPrefs) payload;
                // The numeric entries are read straight from the SharedPreferences host, while the
                // string entries go through getStringPref.
                SharedPreferences preferences = (SharedPreferences) appPrefs.host;
                long fetchedAt = preferences.getLong("payment_fetched_at_ms", 0);
                // The cache counts only if it was ever stored (a stored time above 0), the clock
                // has not moved back past it, and its age is at most 21600000 ms. For example, a
                // fetch at 1000 is still accepted at 21601000, but not at 21601001.
                long now = System.currentTimeMillis();
                // Cached prices are only used within six hours of being fetched
                if (fetchedAt > 0 && now >= fetchedAt && now - fetchedAt <= 21600000L) {
                    String weekPriceKey = "payment_week_formatted_price";
                    String weekFormattedPrice = appPrefs.getStringPref(weekPriceKey);
                    String weekPeriodKey = "payment_week_billing_period";
                    String weekBillingPeriod = appPrefs.getStringPref(weekPeriodKey);
                    String monthPriceKey = "payment_month_formatted_price";
                    String monthFormattedPrice = appPrefs.getStringPref(monthPriceKey);
                    String monthPeriodKey = "payment_month_billing_period";
                    String monthBillingPeriod = appPrefs.getStringPref(monthPeriodKey);
                    String yearPriceKey = "payment_year_formatted_price";
                    String yearFormattedPrice = appPrefs.getStringPref(yearPriceKey);
                    String yearPeriodKey = "payment_year_billing_period";
                    String yearBillingPeriod = appPrefs.getStringPref(yearPeriodKey);
                    String weekMicrosKey = "payment_week_price_micros";
                    // A missing micros entry reads as 0.
                    long weekPriceMicros = preferences.getLong(weekMicrosKey, 0);
                    String monthMicrosKey = "payment_month_price_micros";
                    long monthPriceMicros = preferences.getLong(monthMicrosKey, 0);
                    String yearMicrosKey = "payment_year_price_micros";
                    long yearPriceMicros = preferences.getLong(yearMicrosKey, 0);
                    String originalYearMicrosKey = "payment_original_price_year_micros";
                    long originalPriceYearMicros = preferences.getLong(originalYearMicrosKey, 0);
                    String currencyCodeKey = "payment_price_currency_code";
                    String priceCurrencyCode = appPrefs.getStringPref(currencyCodeKey);
                    // A new SubscriptionInfo is filled on every call, so callers never share an
                    // instance.
                    SubscriptionInfo subscriptionInfo = new SubscriptionInfo();
                    subscriptionInfo.weekFormattedPrice = weekFormattedPrice;
                    subscriptionInfo.weekBillingPeriod = weekBillingPeriod;
                    subscriptionInfo.monthFormattedPrice = monthFormattedPrice;
                    subscriptionInfo.monthBillingPeriod = monthBillingPeriod;
                    subscriptionInfo.yearFormattedPrice = yearFormattedPrice;
                    subscriptionInfo.yearBillingPeriod = yearBillingPeriod;
                    subscriptionInfo.weekPriceMicros = weekPriceMicros;
                    subscriptionInfo.monthPriceMicros = monthPriceMicros;
                    subscriptionInfo.yearPriceMicros = yearPriceMicros;
                    subscriptionInfo.originalPriceYearMicros = originalPriceYearMicros;
                    subscriptionInfo.priceCurrencyCode = priceCurrencyCode;
                    value = subscriptionInfo;
                } else {
                    // null means there are no usable cached prices, either because none were
                    // stored or because they are stale.
                    value = null;
                }
                break;
            case 4:
                // Runs the callable through the older Commons Lang Functions API, which rethrows
                // checked exceptions as unchecked ones.
                value = Functions.call((Functions.FailableCallable) payload);
                break;
            case 5:
                // Does the same as case 4, using the newer Failable API.
                value = Failable.call((FailableCallable) payload);
                break;
            case 8:
                AppSelectorStore selectorStore = (AppSelectorStore) payload;
                // The package queries below can be slow, so running this case on the main looper's
                // thread is rejected.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    throw new IllegalStateException("App catalog loading requires a worker thread");
                }
                Context context = selectorStore.appContext;
                PackageManager packageManager = context.getPackageManager();
                // Keying by package name lists each app once. A later put for the same package
                // replaces the value but keeps its first position.
                LinkedHashMap<String, ApplicationInfo> linkedHashMap = new LinkedHashMap<>();
                for (ApplicationInfo applicationInfo : packageManager.getInstalledApplications(0)) {
                    linkedHashMap.put(applicationInfo.packageName, applicationInfo);
                }
                Intent launchIntent = new Intent("android.intent.action.MAIN")
                        .addCategory("android.intent.category.LAUNCHER");
                // Apps that have a launcher activity are merged in too, covering any that the
                // installed-applications list did not return.
                for (ResolveInfo ri : packageManager.queryIntentActivities(launchIntent, 0)) {
                    ActivityInfo info = ri.activityInfo;
                    if (info != null) {
                        ApplicationInfo appInfo = info.applicationInfo;
                        if (appInfo != null) {
                            linkedHashMap.put(appInfo.packageName, appInfo);
                        }
                    }
                }
                ArrayList result2 = new ArrayList();
                for (ApplicationInfo applicationInfo2 : linkedHashMap.values()) {
                    try {
                        if (TorrentClientPackages.knownClientPackages.contains(applicationInfo2.packageName)) continue;
                        // A result of 0 is PackageManager.PERMISSION_GRANTED, so apps that do not
                        // hold INTERNET are skipped.
                        if (packageManager.checkPermission("android.permission.INTERNET", applicationInfo2.packageName) != 0) continue;
                        // If building an item throws a RuntimeException, only that app is dropped
                        // and the loop continues.
                        SelectedApplicationItem selectedApplicationItem = new SelectedApplicationItem(packageManager, applicationInfo2);
                        result2.add(selectedApplicationItem);
                    } catch (RuntimeException ignored) {
                        // Apps whose details cannot be loaded are left out
                    }
                }
                // Sorted by package name (SelectedApplicationItem.compareTo).
                Collections.sort(result2);
                return result2;
            default:
                // The other ids (library roles that no app code constructs) stand in
                // leftout/app/async/MultiTaskCallable.java.
                value = null;
        }
        // Cases 2, 4 and 5 and the default reach here. Case 8 has already returned.
        return value;
    }
}
