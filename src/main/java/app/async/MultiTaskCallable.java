package app.async;

import app.storage.FileStore;
import app.storage.JsonMapper;
import app.prefs.AppPrefs;
import app.adapters.ReplyProxyAdapter;
import app.teltetor.AppSelectorStore;
import app.proxy.ProxyProfile;
import app.vpn.crypto.HttpRequestBuilder;
import app.settings.SettingsCallContext;
import app.settings.SettingsFetcher;
import app.files.FileDirectory;
import app.crash.CrashHandlerHolder;
import installation.CheckoutStateHolder;
import app.util.ItemComparator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.util.Log;

import com.fenrivel.haloswan.ui.model.SelectedApplicationItem;
import com.fenrivel.haloswan.ui.model.SubscriptionInfo;

import net.ip.TorrentClientPackages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.Functions;
import org.apache.commons.lang3.function.Failable;
import org.apache.commons.lang3.function.FailableCallable;
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one of several unrelated jobs chosen by taskId. The payload must have the type that the
 * chosen case casts it to, or a ClassCastException is thrown. Any id outside 0 to 8 takes the
 * default branch.
 */
public final class MultiTaskCallable implements Callable {
    public final int taskId;
    public final Object payload;


    public MultiTaskCallable(Object payload, int taskId) {
        this.taskId = taskId;
        this.payload = payload;
    }

    @Override
    public final Object call() throws IOException {
        Object value;
        switch (this.taskId) {
            case 0:
                Object component = ((BackgroundTracker) payload).getComponent("firebase");
                value = component;
                break;
            case 1:
                FileStore fileStore = (FileStore) payload;
                // Locking the store means this read cannot interleave with other code that
                // synchronizes on the same FileStore.
                synchronized (fileStore) {
                    FileInputStream fileInputStream = null;
                    // An IOException other than FileNotFoundException is not caught here, so it
                    // propagates out of call() after the stream is closed.
                    try {
                        fileInputStream = fileStore.context.openFileInput(fileStore.fileName);
                        int available = fileInputStream.available();
                        byte[] fileBytes = new byte[available];
                        fileInputStream.read(fileBytes, 0, available);
                        String str = new String(fileBytes, "UTF-8");
                        JSONObject jSONObject = new JSONObject(str);
                        value = JsonMapper.fromJson(jSONObject);
                    } catch (JSONException | FileNotFoundException e) {
                        // A missing or malformed file yields no stored value
                        value = null;
                    } finally {
                        if (fileInputStream != null) {
                            fileInputStream.close();
                        }
                    }
                }
                break;
            case 2:
                AppPrefs appPrefs = (AppPrefs) payload;
                SharedPreferences preferences = (SharedPreferences) appPrefs.preferences;
                // A stored time of 0 is the default when nothing was fetched, so the check below
                // treats it as no cache. A time later than now also fails. The window is 21600000
                // ms, which is 6 × 3,600,000, or six hours.
                long fetchedAt = preferences.getLong("payment_fetched_at_ms", 0);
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
                    // Any price stored in micros that is absent reads as 0.
                    long weekPriceMicros = preferences.getLong(weekMicrosKey, 0);
                    String monthMicrosKey = "payment_month_price_micros";
                    long monthPriceMicros = preferences.getLong(monthMicrosKey, 0);
                    String yearMicrosKey = "payment_year_price_micros";
                    long yearPriceMicros = preferences.getLong(yearMicrosKey, 0);
                    String originalYearMicrosKey = "payment_original_price_year_micros";
                    long originalPriceYearMicros = preferences.getLong(originalYearMicrosKey, 0);
                    String currencyCodeKey = "payment_price_currency_code";
                    String priceCurrencyCode = appPrefs.getStringPref(currencyCodeKey);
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
                    value = null;
                }
                break;
            case 3:
                value = com.vungle.ads.internal.session.b_2.a((File) payload);
                break;
            case 4:
                value = Functions.a((Functions.FailableCallable) payload);
                break;
            case 5:
                value = Failable.b((FailableCallable) payload);
                break;
            case 6:
                com.google.firebase.crashlytics.internal.common.a_2 src = ((CrashHandlerHolder) payload).controller;
                com.google.firebase.crashlytics.internal.concurrency.a_2.a();
                CheckoutStateHolder markerHolder = src.c;
                FileDirectory marker = (FileDirectory) markerHolder.directory;
                String name = (String) markerHolder.markerName;
                // When the marker file exists, it is deleted and the result is true, so the marker
                // counts only once. Otherwise the result is true only for a non-null session id
                // that has crash data.
                boolean exists = new File((File) marker.root, name).exists();
                boolean result = true;
                if (exists) {
                    // Level 2 is Log.VERBOSE, so this message appears only when verbose logging is
                    // enabled for the tag.
                    if (Log.isLoggable("FirebaseCrashlytics", 2)) {
                        Log.v("FirebaseCrashlytics", "Found previous crash marker.", null);
                    }
                    FileDirectory markerDirectory = (FileDirectory) markerHolder.directory;
                    new File((File) markerDirectory.root, name).delete();
                } else {
                    String sessionId = src.g();
                    if (sessionId == null || !src.j.hasCrashDataForSession(sessionId)) {
                        result = false;
                    }
                }
                value = result;
                break;
            case 7:
                JsReplyProxyBoundaryInterface boundaryInterface = (JsReplyProxyBoundaryInterface) payload;
                value = new ReplyProxyAdapter(boundaryInterface);
                break;
            case 8:
                AppSelectorStore selectorStore = (AppSelectorStore) payload;
                // Scanning every installed package is refused on the main thread, and the call
                // throws instead.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    throw new IllegalStateException("App catalog loading requires a worker thread");
                }
                Context context = selectorStore.context;
                PackageManager packageManager = context.getPackageManager();
                // Keys are package names, so each app appears once. Re-putting a launcher entry
                // replaces its value but keeps the first insertion position.
                LinkedHashMap<String, ApplicationInfo> linkedHashMap = new LinkedHashMap<>();
                for (ApplicationInfo applicationInfo : packageManager.getInstalledApplications(0)) {
                    linkedHashMap.put(applicationInfo.packageName, applicationInfo);
                }
                Intent launchIntent = new Intent("android.intent.action.MAIN")
                        .addCategory("android.intent.category.LAUNCHER");
                // Apps that have a launcher activity are merged in. Entries without activity or
                // application info are skipped.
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
                        // Packages in the known client list are left out. So are packages without
                        // INTERNET granted, because 0 is PackageManager.PERMISSION_GRANTED.
                        if (TorrentClientPackages.knownClientPackages.contains(applicationInfo2.packageName)) continue;
                        if (packageManager.checkPermission("android.permission.INTERNET", applicationInfo2.packageName) != 0) continue;
                        SelectedApplicationItem selectedApplicationItem = new SelectedApplicationItem(packageManager, applicationInfo2);
                        result2.add(selectedApplicationItem);
                    } catch (RuntimeException ignored) {
                        // Apps whose details cannot be loaded are left out
                    }
                }
                Collections.sort(result2, new ItemComparator(15));
                // This case returns directly rather than falling through to the shared return.
                return result2;
            default:
                // Every id other than 0 to 8 lands here, so its payload must be a
                // SettingsCallContext.
                SettingsCallContext callContext = (SettingsCallContext) payload;
                Object target = callContext.target;
                com.google.firebase.crashlytics.internal.settings.a_2 gatedCall = (com.google.firebase.crashlytics.internal.settings.a_2) target;
                SettingsFetcher consumer = gatedCall.f;
                ProxyProfile request = gatedCall.b;
                String callback = consumer.url;
                com.google.firebase.crashlytics.internal.concurrency.a_2.b();
                // This stays null if the request fails with an IOException, so the caller receives
                // null rather than an exception. Other exceptions still propagate.
                JSONObject jSONObject2 = null;
                try {
                    HashMap apiToken = SettingsFetcher.buildQueryParams(request);
                    HttpRequestBuilder generator = new HttpRequestBuilder();
                    generator.url = callback;
                    generator.queryParams = apiToken;
                    generator.headers = new HashMap();
                    generator.header("User-Agent", "Crashlytics Android SDK/20.1.1");
                    generator.header("X-CRASHLYTICS-DEVELOPER-TOKEN", "CRASHLYTICS_DEVELOPER_TOKEN_PLACEHOLDER");
                    // Request-specific headers are applied after the fixed User-Agent and token
                    // headers.
                    SettingsFetcher.applyHeaders(generator, request);
                    String requestMessage = "Requesting settings from " + callback;
                    // Level 3 is Log.DEBUG. The query parameters below are logged only at verbose
                    // level.
                    if (Log.isLoggable("FirebaseCrashlytics", 3)) {
                        Log.d("FirebaseCrashlytics", requestMessage, null);
                    }
                    String paramsMessage = "Settings query params were: " + apiToken;
                    if (Log.isLoggable("FirebaseCrashlytics", 2)) {
                        Log.v("FirebaseCrashlytics", paramsMessage, null);
                    }
                    jSONObject2 = consumer.handleResponse(generator.build());
                } catch (IOException iOException2) {
                    Log.e("FirebaseCrashlytics", "Settings request failed.", iOException2);
                }
                value = jSONObject2;
        }
        return value;
    }
}
