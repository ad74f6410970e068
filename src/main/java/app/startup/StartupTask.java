/*
 * Runs one step of application startup chosen by taskId, and some steps start others. Task 2 is
 * the main setup: it registers a kind-0 LifecycleTask on the process lifecycle, enables Firebase
 * collection, tags analytics with values from VpnManager settings, starts connection telemetry,
 * resets the request registry and hooks, and then hands task 4 and task 3 to the shared
 * SchedulePool executor. Task 1 initializes MMKV storage and fills VpnManager's device settings,
 * which task 2 reads for analytics. It also starts background loads and, in the main process,
 * restores the saved account and authentication state. Task 0 only reports a configuration-load
 * error, task 3 starts remote config and the server-list load, and any other id runs the
 * application's background init.
 */
package app.startup;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwner;

import app.async.MultiTaskCallable;
import app.auth.AuthManager;
import app.base2.ExceptionLogger;
import app.billing2.FlowPrefsStore;
import app.callbacks.AppHandlers;
import app.callbacks.SchedulePool;
import app.callbacks.VpnAnalytics;
import app.callbacks.VpnUtils;
import app.config.ProviderSupplier;
import app.config.ServerRequestTask;
import app.state.GenerationHolder;
import app.device.QueryInterceptor;
import app.factory.HaloUtils;
import app.glue.SwitchCallbacks;
import app.http.hooks.RequestHook;
import app.http.hooks.RequestHooks;
import app.network.MediaDecoderAdapter;
import app.halo.handlers.TaggedHandler;
import app.http.request.RequestRegistry;
import app.media.AppHelper;
import app.pendinglink.FirstOpenReporter;
import app.prefs.AppPrefs;
import app.remote2.NetworkHostResolver;
import app.remote2.RemoteConfigManager;
import app.scheduler2.HandlerScheduler;
import app.scheduler2.MainSchedulers;
import app.security.AuthStateCrypto;
import app.teltetor.AppRuntimeHelper;
import app.teltetor.AppSelectorStore;
import app.teltetor.CountryRules;
import app.teltetor.ServerResultHandler;
import app.teltetor.VpnManager;
import app.telemetry.Telemetry;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.tencent.mmkv.MMKV;
import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.vpn.observability.VpnConnectionObservability;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.operators.maybe.MaybeCallbackObserver;
import io.reactivex.internal.operators.maybe.MaybeFromCallable;
import io.reactivex.internal.operators.maybe.MaybeObserveOn;
import io.reactivex.internal.operators.maybe.MaybeSubscribeOn;
import io.reactivex.schedulers.Schedulers;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenResponse;

import org.json.JSONObject;
import org.strongswan.android.utils.SignUtils;

import rx.operators.CallableObservable;
import rx.operators.MappedObservable;

import util.CommonUtils;

public final class StartupTask implements Runnable {
    /**
     * Chooses the step run by run(): 0 to 3 have their own branches, and any other value, such as
     * 4, falls through to runBackgroundInit.
     */
    public final int taskId;
    public final SwanApplication application;

    public StartupTask(int taskId, SwanApplication application) {
        this.taskId = taskId;
        this.application = application;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0: {
                SwanApplication swanApplication = this.application;
                // Reporting happens only when initError is set; with no error this task does
                // nothing.
                if (swanApplication.configLoader.initError != null) {
                    Log.e("SwanStartup", "Configuration initialization failed", swanApplication.configLoader.initError);
                    VpnAnalytics.setStartupPhase("bootstrap_failed");
                    // Wrapped so that a runtime failure while recording to Crashlytics does not
                    // escape this task.
                    try {
                        FirebaseCrashlytics.getInstance().recordException(swanApplication.configLoader.initError);
                    }
                    catch (RuntimeException runtimeException) {}
                }
                return;
            }
            case 1: {
                Context context = this.application;
                Context appContext = SwanApplication.appContext;
                // Start time for the storage_ready duration logged at the end of this branch.
                long startTime = SystemClock.elapsedRealtime();
                Log.i("SwanStartup", "storage_begin thread=" + Thread.currentThread().getName());
                // Must come before every defaultMMKV() call below, including the server-country
                // and first-open reads.
                MMKV.initialize(context);
                VpnManager vpnManager = VpnManager.getInstance();
                Context applicationContext = context.getApplicationContext();
                // Stored first because later steps such as getSimCountry and getSharedPreferences
                // read vpnManager.context.
                vpnManager.context = applicationContext;
                QueryInterceptor settings = vpnManager.settings;
                int widthPixels = applicationContext.getResources().getDisplayMetrics().widthPixels;
                settings.getClass();
                int heightPixels = applicationContext.getResources().getDisplayMetrics().heightPixels;
                settings.appVersion = VpnUtils.getAppVersionName(applicationContext);
                int versionCode;
                // If the package lookup fails, the version code falls back to 0.
                try {
                    versionCode = applicationContext.getPackageManager()
                            .getPackageInfo(applicationContext.getPackageName(), 0).versionCode;
                }
                catch (Exception e) {
                    e.toString();
                    versionCode = 0;
                }
                String.valueOf(versionCode);
                String androidId = Settings.Secure.getString(applicationContext.getContentResolver(), "android_id");
                // A missing Android ID becomes an empty string, and lower-casing uses Locale.US so
                // the result does not depend on the device language. Task 2 skips setUserId for
                // the empty value.
                settings.deviceId = androidId == null ? "" : androidId.toLowerCase(Locale.US);
                try {
                    // Stops at the first non-loopback address, and the labelled break leaves both
                    // loops at once; any error during enumeration is swallowed.
                    interfaces:
                    for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                        for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
                            if (inetAddress.isLoopbackAddress()) continue;
                            inetAddress.getHostAddress();
                            break interfaces;
                        }
                    }
                }
                catch (Exception e) {
                    e.toString();
                }
                String manufacturer = Build.MANUFACTURER;
                VpnUtils.getAppVersionName(applicationContext);
                String release = Build.VERSION.RELEASE;
                StringBuffer stringBuffer = new StringBuffer();
                Random random = new Random();
                // Builds a 16-character id. Each position flips between a digit and a letter, and
                // a letter flips again between upper case (base 65, 'A') and lower case (base 97,
                // 'a'). For example, nextInt(26) returning 3 with base 97 appends 'd'.
                for (int i = 0; i < 16; i++) {
                    if (random.nextInt(2) % 2 == 0) {
                        int base = random.nextInt(2) % 2 == 0 ? 65 : 97;
                        stringBuffer.append((char)(random.nextInt(26) + base));
                    } else {
                        stringBuffer.append(String.valueOf(random.nextInt(10)));
                    }
                }
                // A new id is generated on every run of this task and is not persisted here.
                vpnManager.randomId = stringBuffer.toString();
                settings.simCountry = VpnUtils.getSimCountry(vpnManager.context);
                settings.deviceCountry = VpnUtils.getLocaleCountry();
                settings.serverCountry = MMKV.defaultMMKV().getString("settings_server_country_code", "");
                SharedPreferences sharedPreferences = vpnManager.context.getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE);
                // With nothing stored, VPN use defaults to disallowed and the API failure count to
                // 0.
                settings.vpnAllowed = sharedPreferences.getBoolean("settings_allow_use_vpn", false);
                vpnManager.apiFailCount = sharedPreferences.getInt("settings_api_fail_count", 0);
                sharedPreferences.getBoolean("settings_api_to_fail", false);
                sharedPreferences.getBoolean("settings_open_cache", true);
                AppRuntimeHelper.getAdListHolder().getClass();
                AppRuntimeHelper.refreshDomainCache();
                AppRuntimeHelper.selectDomainAndLoad();
                AppRuntimeHelper.loadAdSettings();
                Integer initialValue = 0;
                // Passes a single value to TaggedHandler 8 on the background scheduler, which loads
                // the bundled server list as VpnManager's default title.
                // Results and errors go to the shared CommonUtils handlers, and the subscription
                // is not kept.
                CallableObservable source = new CallableObservable(initialValue, 1);
                TaggedHandler function = new TaggedHandler(vpnManager, 8);
                Observable observable = new MappedObservable(source, function, 0).subscribeOn(Schedulers.io());
                Consumer onNext = CommonUtils.tokenCache;
                AppHelper onError = CommonUtils.registry;
                observable.subscribe(onNext, onError);
                CountryRules.getInstance().loadCountryLists();
                AppPrefs appPrefs = new AppPrefs(SwanApplication.appContext, 2);
                MultiTaskCallable multiTaskCallable = new MultiTaskCallable(appPrefs, 2);
                // The Maybe chain is built by hand: AppPrefs task 2 runs on the io scheduler and
                // its result is delivered on the main thread. Success goes to SwitchCallbacks 21,
                // errors go to SwitchCallbacks 22, and completion goes to CommonUtils.blockCache.
                MaybeFromCallable maybe = new MaybeFromCallable(multiTaskCallable);
                Scheduler scheduler = Schedulers.io();
                CommonUtils.checkNotNull(scheduler, "scheduler is null");
                MaybeSubscribeOn subscribed = new MaybeSubscribeOn(maybe, scheduler);
                HandlerScheduler mainScheduler = MainSchedulers.getMainThread();
                Maybe observed = new MaybeObserveOn(subscribed, mainScheduler);
                SwitchCallbacks switchCallbacks = new SwitchCallbacks(21);
                SwitchCallbacks switchCallbacks2 = new SwitchCallbacks(22);
                Action byteStringFactory = CommonUtils.blockCache;
                observed.subscribe(new MaybeCallbackObserver<>(switchCallbacks, switchCallbacks2, byteStringFactory));
                // Task 3 calls this again with the same application context.
                AppSelectorStore.getInstance().init(context.getApplicationContext());
                // The label lets an invalid restored auth state leave the whole block, which skips
                // the service config, the migration and the user-info fetch.
                mainProcess:
                {
                    // Only the main process, whose process name equals the package name, restores
                    // account and auth state.
                    if (context.getPackageName().equals(VpnUtils.getProcessName(context, android.os.Process.myPid()))) {
                        String account = context.getApplicationContext().getSharedPreferences("devicePrefs", Context.MODE_PRIVATE)
                                .getString("account", "");
                        if (!TextUtils.isEmpty(account)) {
                            // The decoded value must have exactly two "&"-separated key=value
                            // parts: the account name, then an expiry in milliseconds. The account
                            // is adopted only while that expiry is later than the current time, so
                            // a second value of 0 is ignored.
                            String decoded = SignUtils.getDData(account);
                            try {
                                if (!TextUtils.isEmpty(decoded)) {
                                    String[] parts = decoded.split("&");
                                    if (parts.length == 2) {
                                        String accountName = parts[0].split("=")[1];
                                        if (VpnUtils.parseLongSafe(parts[1].split("=")[1]) > System.currentTimeMillis()) {
                                            VpnManager.getInstance().account = accountName;
                                        }
                                    }
                                }
                            }
                            catch (Exception e) {
                                ExceptionLogger.logException(e);
                            }
                        }
                        FirstOpenReporter.getInstance().getClass();
                        MMKV mmkv = MMKV.defaultMMKV();
                        // Keeps the earliest first-open time: a stored positive value is reused,
                        // and otherwise the current time is taken.
                        long firstOpenAt = mmkv.getLong("halopay_first_open_sent_54ad0a78-f924-4784-b445-b71b222aa8b5_client_first_open_at_v1",
                                0L);
                        long currentTimeMillis = System.currentTimeMillis();
                        if (firstOpenAt > 0L) {
                            currentTimeMillis = firstOpenAt;
                        }
                        // Writes only when the value changed, which happens when nothing positive
                        // was stored before.
                        if (currentTimeMillis != firstOpenAt) {
                            mmkv.putLong("halopay_first_open_sent_54ad0a78-f924-4784-b445-b71b222aa8b5_client_first_open_at_v1",
                                    currentTimeMillis);
                        }
                        AuthManager authManager = AuthManager.getInstance();
                        authManager.getClass();
                        // The kc_auth_state key is removed unconditionally before restoring from
                        // the other two stores.
                        MMKV.defaultMMKV().removeValueForKey("kc_auth_state");
                        // Restore the auth state, preferring the encrypted copy over the legacy MMKV entry.
                        Context storageContext = SwanApplication.appContext;
                        String encryptedState = storageContext.getApplicationContext()
                                .getSharedPreferences("haloswan_auth_state_encrypted", Context.MODE_PRIVATE)
                                .getString("auth_state", null);
                        // A null, empty or all-whitespace encrypted entry counts as absent. The
                        // scan steps by code point, so a surrogate pair is checked as one
                        // character.
                        boolean hasContent = false;
                        if (encryptedState != null) {
                            for (int i = 0; i < encryptedState.length(); ) {
                                int codePoint = encryptedState.codePointAt(i);
                                if (!Character.isWhitespace(codePoint)) {
                                    hasContent = true;
                                    break;
                                }
                                i += Character.charCount(codePoint);
                            }
                        }
                        String authStateJson = null;
                        if (hasContent) {
                            try {
                                JSONObject object = new JSONObject(encryptedState);
                                // The entry is JSON with Base64 iv and ciphertext fields. It is
                                // decrypted with AES-GCM using a 128-bit tag and the
                                // AuthStateCrypto key, and mode 2 is Cipher.DECRYPT_MODE.
                                byte[] iv = Base64.getDecoder().decode(object.getString("iv"));
                                byte[] ciphertext = Base64.getDecoder().decode(object.getString("ciphertext"));
                                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                                cipher.init(2, AuthStateCrypto.getSecretKey(), new GCMParameterSpec(128, iv));
                                authStateJson = new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
                            }
                            catch (Exception e) {
                                storageContext.getApplicationContext()
                                        .getSharedPreferences("haloswan_auth_state_encrypted", Context.MODE_PRIVATE).edit()
                                        .remove("auth_state").commit();
                            }
                        }
                        // True whenever decryption produced nothing, including when no encrypted
                        // entry exists.
                        boolean fromLegacy = TextUtils.isEmpty(authStateJson);
                        if (fromLegacy) {
                            authStateJson = MMKV.defaultMMKV().decodeString("hp_auth_state", null);
                        }
                        if (!TextUtils.isEmpty(authStateJson)) {
                            try {
                                AuthState state = AuthState.jsonDeserialize(authStateJson);
                                // A state that fails AuthManager.isValid is replaced by an empty
                                // AuthState, stored state is cleared, and the labelled block is
                                // left.
                                if (!AuthManager.isValid(state, authStateJson)) {
                                    authManager.setAuthState(new AuthState());
                                    authManager.clearAuthState();
                                    break mainProcess;
                                }
                                authManager.setAuthState(state);
                                // A valid legacy state is saved again in encrypted form. The
                                // legacy key is removed only if that save reports success, so a
                                // failed save keeps the old copy for the next start.
                                if (fromLegacy && AuthStateCrypto.saveEncrypted(storageContext, authStateJson)) {
                                    MMKV.defaultMMKV().removeValueForKey("hp_auth_state");
                                }
                                authManager.authState.isAuthorized();
                            }
                            catch (Exception e) {
                                // A deserialization error resets and clears the state like an
                                // invalid entry, but execution continues to the service-config
                                // step.
                                e.getMessage();
                                authManager.setAuthState(new AuthState());
                                authManager.clearAuthState();
                            }
                        } else {
                            authManager.setAuthState(new AuthState());
                        }
                        // A stored service configuration is used if it parses; parse errors are
                        // ignored, and the default below is used instead.
                        String serviceConfigJson = MMKV.defaultMMKV().decodeString("hp_service_config", null);
                        if (!TextUtils.isEmpty(serviceConfigJson)) {
                            try {
                                CommonUtils.checkNotNull(serviceConfigJson, "json cannot be null");
                                authManager.serviceConfig = AuthorizationServiceConfiguration.fromJson(new JSONObject(serviceConfigJson));
                            }
                            catch (Exception e) {
                                e.getMessage();
                            }
                        }
                        // The fallback configuration appends the OpenID Connect auth, token and
                        // end-session paths to the routed host, and passes null as the third
                        // endpoint.
                        if (authManager.serviceConfig == null) {
                            // The host goes through the setting file (HaloUtils.routeHost).
                            String authHost = HaloUtils.routeHost("https://auth.example");
                            authManager.serviceConfig = new AuthorizationServiceConfiguration(Uri.parse(authHost + "/protocol/openid-connect/auth"),
                                    Uri.parse(authHost + "/protocol/openid-connect/token"), null,
                                    Uri.parse(authHost + "/protocol/openid-connect/end-session"));
                        }
                        // Migrate a session that has a token result but no authorization response.
                        AuthState current = authManager.authState;
                        // Applies only to a state that has a refresh token and no last
                        // authorization response, and that still has a token response and a
                        // configuration.
                        if (current != null && !TextUtils.isEmpty(current.getRefreshToken())) {
                            AuthorizationResponse authResponse = current.getLastAuthorizationResponse();
                            if (authResponse == null) {
                                TokenResponse tokenResult = current.getLastTokenResponse();
                                AuthorizationServiceConfiguration configuration;
                                if (authResponse != null) {
                                    configuration = authResponse.request.configuration;
                                } else {
                                    configuration = current.getAuthorizationServiceConfiguration();
                                }
                                if (tokenResult != null && configuration != null) {
                                    try {
                                        // A synthetic authorization response built from the
                                        // configuration lets the existing token response be
                                        // wrapped in a complete AuthState.
                                        AuthorizationResponse migratedResponse = AuthManager.createMigrationResponse(configuration, "native-session-migration");
                                        AuthState migrated = new AuthState(migratedResponse, tokenResult, null);
                                        // The migrated state is installed only if authState is
                                        // still the instance read above, so a state set by another
                                        // thread in the meantime is not overwritten.
                                        synchronized (authManager) {
                                            if (authManager.authState == current) {
                                                authManager.notifyStateChanged(migrated, authManager.setAuthState(migrated));
                                            }
                                        }
                                    }
                                    catch (RuntimeException e) {
                                        e.getMessage();
                                    }
                                }
                            }
                        }
                        // A user-info fetch starts only when the state reports authorized after
                        // restore and migration.
                        if (authManager.authState.isAuthorized()) {
                            authManager.fetchUserInfo(null);
                        }
                    }
                }
                Log.i("SwanStartup", "storage_ready elapsedMs=" + (SystemClock.elapsedRealtime() - startTime));
                return;
            }
            case 2: {
                SwanApplication swanApplication = this.application;
                Context appContext = SwanApplication.appContext;
                // The kind-0 LifecycleTask reacts to the whole process moving between foreground
                // and background, not to single activities.
                ProcessLifecycleOwner.get().getLifecycle().addObserver(new LifecycleTask(swanApplication, 0));
                Handler handler = AppHandlers.mainHandler;
                FirebaseAnalytics measurement = FirebaseAnalytics.getInstance(swanApplication.getApplicationContext());
                Boolean enabled = Boolean.TRUE;
                measurement.setAnalyticsCollectionEnabled(enabled);
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
                FirebasePerformance.getInstance().setPerformanceCollectionEnabled(enabled);
                FirebaseAnalytics analytics = VpnAnalytics.analytics;
                // Reads the device id that task 1 fills in; an empty id, or the text "null" in any
                // letter case, is not sent as the user id.
                String userId = VpnManager.getInstance().settings.deviceId;
                if (!TextUtils.isEmpty(userId) && !"null".equalsIgnoreCase(userId)) {
                    VpnAnalytics.getAnalytics().setUserId(userId);
                }
                FirebaseAnalytics userAnalytics = VpnAnalytics.getAnalytics();
                String userCountry = VpnManager.getInstance().settings.simCountry;
                userAnalytics.setUserProperty("vpn_user_country", userCountry);
                FirebaseAnalytics serverAnalytics = VpnAnalytics.getAnalytics();
                String serverCountry = VpnManager.getInstance().settings.serverCountry;
                serverAnalytics.setUserProperty("vpn_server_country", serverCountry);
                VpnAnalytics.logAppLaunch();
                Handler mainHandler = AppHandlers.mainHandler;
                app.core.StartupTask delayedTask = AppHandlers.workQueue;
                // The same remove-then-post as LifecycleTask kind 0, leaving one pending workQueue
                // run three seconds out.
                mainHandler.removeCallbacks(delayedTask);
                mainHandler.postDelayed(delayedTask, 3000L);
                VpnAnalytics.setStartupPhase("firebase_ready");
                Context applicationContext = swanApplication.getApplicationContext();
                VpnConnectionObservability observability = Telemetry.TELEMETRY;
                // The context and prefs store are replaced on every call, but recoverState() runs
                // only once because of the started flag checked under the same lock.
                synchronized (observability) {
                    if (applicationContext != null) {
                        Context context = observability.appContext = applicationContext.getApplicationContext();
                        observability.stateStore = new FlowPrefsStore(context);
                    }
                    if (!observability.started) {
                        observability.started = true;
                        observability.recoverState();
                    }
                }
                // The StartupTask(4) post happens only in the main process.
                if (swanApplication.getPackageName().equals(VpnUtils.getProcessName(swanApplication, android.os.Process.myPid()))) {
                    new Handler(Looper.getMainLooper()).post(new app.core.StartupTask(4));
                }
                VpnAnalytics.setStartupPhase("session_ready");
                AppRuntimeHelper.getInstance().getClass();
                AppRuntimeHelper.loadAdConfig();
                VpnAnalytics.setStartupPhase("ad_config_ready");
                MediaDecoderAdapter tracker = RequestRegistry.registry;
                // Both collections are cleared under the registry's lock, so no reader sees one
                // cleared and the other not.
                synchronized (tracker.primary) {
                    ((IdentityHashMap) tracker.secondary).clear();
                    ((Set) tracker.tertiary).clear();
                }
                ArrayList handlers = RequestHooks.registered;
                // Rebuilt from empty so a rerun does not duplicate entries. The order is type 1,
                // then type 0.
                handlers.clear();
                handlers.add(new RequestHook(1));
                handlers.add(new RequestHook(0));
                // Id 4 has no branch of its own, so on the executor it reaches runBackgroundInit
                // through the default case. It is submitted before task 3.
                StartupTask startupTask = new StartupTask(4, swanApplication);
                ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = SchedulePool.executor;
                scheduledThreadPoolExecutor.execute(startupTask);
                swanApplication.registerActivityLifecycleCallbacks(swanApplication.lifecycleCallbacks);
                // The compareAndSet lets only the first caller start the server-host refresh on
                // the resolver's executor.
                if (NetworkHostResolver.initialized.compareAndSet(false, true)) {
                    Context resolverContext = swanApplication.getApplicationContext();
                    NetworkHostResolver.executor.execute(() -> NetworkHostResolver.refreshServerHost(resolverContext));
                }
                // The phase moves to init_complete and straight on to async_init_scheduled, just
                // before task 3 is submitted.
                VpnAnalytics.setStartupPhase("init_complete");
                Log.i("SwanStartup", "main_setup_complete");
                VpnAnalytics.setStartupPhase("async_init_scheduled");
                scheduledThreadPoolExecutor.execute(new StartupTask(3, swanApplication));
                return;
            }
            case 3: {
                Context context = this.application;
                Context appContext = SwanApplication.appContext;
                // Set before the server-list subscription below is created.
                VpnManager.getInstance().requestMode = 1;
                VpnAnalytics.setStartupPhase("async_init_start");
                SwanApplication.getInstance().getClass();
                SwanApplication.getInstance().getClass();
                VpnAnalytics.setStartupPhase("ads_init_done");
                RemoteConfigManager.requestWhenOnline(null);
                VpnAnalytics.setStartupPhase("server_cache_load_start");
                VpnManager vpnManager = VpnManager.getInstance();
                ProviderSupplier providerSupplier = new ProviderSupplier(24);
                ServerRequestTask serverRequestTask = vpnManager.pendingStore;
                // Takes the pending store's current generation counter and passes it, together
                // with the store itself, to ServerResultHandler 3 along with ProviderSupplier 24.
                long sequence = ((AtomicLong) ((GenerationHolder) serverRequestTask.source).counter).get();
                VpnUtils.subscribeServers(new ServerResultHandler(3, sequence, serverRequestTask, providerSupplier, vpnManager, true));
                AppSelectorStore.getInstance().init(context.getApplicationContext());
                VpnAnalytics.setStartupPhase("app_selector_config_ready");
                return;
            }
            default: {
                // Reached for task 4 and for any other id outside 0 to 3.
                this.application.runBackgroundInit();
                return;
            }
        }
    }
}
