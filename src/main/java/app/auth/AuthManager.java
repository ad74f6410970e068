/*
 * AuthManager is a process-wide singleton that holds the app's OpenID Connect session through
 * AppAuth. It starts a Custom Tabs login, refreshes tokens, checks a stored configuration and its
 * tokens against the configured base URL and client, persists and clears state, and revokes the
 * refresh token on logout. It also reports the entitlement tier, taken from a cached JSON object
 * or from the access token's claims. The shared state is authState plus a generation counter.
 * setAuthState, logout, resetStateIfCurrent and the refresh failure path bump the counter when
 * they replace authState. Asynchronous work captures the generation first and checks isCurrent or
 * isSessionValid before it acts, so results from a replaced session are discarded.
 */
package app.auth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

import app.config.ServerRequestTask;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.tencent.mmkv.MMKV;
import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.auth.AuthTokenResult;

import app.util.Deadline;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.browser.AnyBrowserMatcher;
import net.openid.appauth.connectivity.ConnectionBuilder;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import api.ApiClient;
import app.security.AuthStateCrypto;
import nativeflow.RevokeCallback;
import pay.model.EntitlementsChanged;
import app.teltetor.VpnManager;
import app.wrapper.TaggedWrapper;
import org.greenrobot.eventbus.EventBus;

/**
 * Callers reach the one shared instance through getInstance; all session fields live on that
 * instance.
 */
public final class AuthManager {

    /**
     * Created lazily by getInstance with double-checked locking; volatile so a thread never sees a
     * partly built instance.
     */
    public static volatile AuthManager instance;

    /**
     * Shared client for authenticated API calls, built once by getHttpClient.
     */
    public static volatile OkHttpClient httpClient;

    public static final long[] retryDelaysMs = {1000L, 3000L};

    /**
     * Volatile so the unsynchronized readers (getAccessToken, getUserId, isLoggedIn) see the
     * latest state; writers replace it under the instance lock.
     */
    public volatile AuthState authState;

    // Generation counter; async results are dropped once it has moved on.
    public final TaggedWrapper generationHolder = new TaggedWrapper(17);

    /**
     * launchLogin refuses to run while this is null, although the request it sends is built from
     * fixed endpoints and not from this value.
     */
    public AuthorizationServiceConfiguration serviceConfig;

    /**
     * Used only for the interactive login and built lazily by getLoginService, separately from
     * tokenService.
     */
    public AuthorizationService loginService;

    /**
     * Used for token refreshes; getTokenService builds it under the instance lock.
     */
    public AuthorizationService tokenService;

    /**
     * Once set by launchLogin, this blocks a second discovery fetch while it stays true.
     */
    public volatile boolean authInProgress = false;

    /**
     * Time of the last discovery in epoch milliseconds; zero means none yet, and launchLogin
     * repeats discovery once 300000 ms (five minutes) have passed.
     */
    public volatile long lastDiscoveryMillis = 0L;

    // The post-login step that start-up installs; the native sign-in runs it for the new session.
    public volatile Runnable cache;

    /**
     * Cached entitlements object; when set, getEntitlementTier reads it instead of the token
     * claims. Logout and session resets set it back to null.
     */
    public volatile JSONObject entitlements;

    /**
     * All four conditions must hold: a non-empty userId, a generation that generationHolder still
     * accepts, an authorized state, and an id-token subject equal to userId. The method takes no
     * lock itself, so callers must already hold the instance lock.
     */
    public final boolean isSessionValidLocked(final long generation, final String userId) {
        return !TextUtils.isEmpty(userId)
                && this.generationHolder.isValid(generation)
                && this.isLoggedIn()
                && TextUtils.equals(userId, this.getUserId());
    }

    /**
     * Locking wrapper for callers that do not already hold the instance monitor.
     */
    public final boolean isSessionValid(final long generation, final String userId) {
        synchronized (this) {
            return this.isSessionValidLocked(generation, userId);
        }
    }

    /**
     * Drives one step of the entitlement polling. While the session is still valid, it posts an
     * EntitlementFetchTask on the main looper after delays[retryIndex]. Once the index runs past
     * the array, it reports the current tier with false. If the session is no longer valid, the
     * listener is never called.
     */
    public final void scheduleRetry(final long[] delays, final int retryIndex, final long sessionGeneration, final String userId, final EntitlementListener listener) {
        if (this.isSessionValid(sessionGeneration, userId)) {
            // Example: with the seven-entry schedule, indexes 0 to 6 post a task, and index 7
            // falls through to the final report.
            if (retryIndex < delays.length) {
                new Handler(Looper.getMainLooper()).postDelayed(new EntitlementFetchTask(this, sessionGeneration, userId, retryIndex, listener, delays), delays[retryIndex]);
            } else {
                // The session is checked again after reading the tier, so a logout in between
                // suppresses the callback.
                final String entitlementTier = this.getEntitlementTier();
                if (listener != null && isSessionValid(sessionGeneration, userId)) {
                    listener.onResult(entitlementTier, false);
                }
            }
        }
    }

    /**
     * Takes the generation snapshot and the session check under one lock, so the later checks
     * compare against the session this call started with.
     */
    public final void refreshTokenIfNeeded(final String userId, final boolean forceRefresh, final EntitlementListener entitlementListener) {
        final long sessionGeneration;
        synchronized (this) {
            sessionGeneration = ((AtomicLong) this.generationHolder.counter).get();
            if (!this.isSessionValidLocked(sessionGeneration, userId)) {
                return;
            }
        }
        final String entitlementTier = this.getEntitlementTier();
        // A paid tier without forceRefresh is answered at once with true and no polling.
        if (!forceRefresh && isEntitled(entitlementTier)) {
            if (entitlementListener != null && isSessionValid(sessionGeneration, userId)) {
                entitlementListener.onResult(entitlementTier, true);
            }
            return;
        }
        // Polls at most seven times, waiting 0, 500, 1000, 2000, 3000, 5000 and 8000 ms between
        // attempts, 19500 ms in all, unless a paid tier arrives or the session changes.
        this.scheduleRetry(new long[]{0L, 500L, 1000L, 2000L, 3000L, 5000L, 8000L}, 0, sessionGeneration, userId, entitlementListener);
    }

    /**
     * Returns the new generation, which the caller passes to later isCurrent and
     * notifyStateChanged calls for this state.
     */
    public final synchronized long setAuthState(final AuthState authState) {
        final long incrementAndGet = ((AtomicLong) this.generationHolder.counter).incrementAndGet();
        this.authState = authState;
        return incrementAndGet;
    }

    /**
     * Acts only when the state holds an authorization error, the saved copy (userId, the state's
     * JSON taken before the request) is non-empty and the state is still current. If the copy
     * can't be read back, the existing state stays in place.
     */
    public final void restoreAuthState(final AuthState authState, final long generation, final String userId) {
        if (authState.getAuthorizationException() != null && !TextUtils.isEmpty(userId)) {
            synchronized (this) {
                // Checked under the lock, so a newer session installed meanwhile is never
                // overwritten by the older copy.
                if (!isCurrent(authState, generation)) {
                    return;
                }
                try {
                    this.authState = AuthState.jsonDeserialize(userId);
                } catch (final Exception ex) {
                    ex.getMessage();
                }
            }
        }
    }

    /**
     * Results come back as an AuthResult tagged with the caller's generation. The early exits run
     * in a fixed order: no session, stale generation, then an expired deadline. Otherwise AppAuth
     * refreshes if needed, and AuthResultHandler receives the retry counters, deadline and user id
     * for the follow-up.
     */
    public final void fetchAccessToken(final Context context, final AuthState authState, final long generation, final Deadline tokenSource, final boolean needsRefresh, final int maxRetries, final int retryIndex, final String userId, final AuthResultCallback callback) {
        // A state with neither a refresh token nor an access token counts as no session at all.
        if (authState == null || (TextUtils.isEmpty(authState.getRefreshToken()) && TextUtils.isEmpty(authState.getAccessToken()))) {
            callback.onAuthResult(new AuthResult(AuthTokenResult.Status.NO_SESSION, null, generation));
            return;
        }
        if (!isCurrent(authState, generation)) {
            callback.onAuthResult(new AuthResult(AuthTokenResult.Status.STALE_GENERATION, null, generation));
            return;
        }
        // When the deadline has run out, the state is rolled back to the caller's saved copy and
        // the failure is reported as transient rather than as invalid auth.
        if (tokenSource.remainingMillis() == 0L) {
            this.restoreAuthState(authState, generation, userId);
            callback.onAuthResult(new AuthResult(AuthTokenResult.Status.TRANSIENT, null, generation));
            return;
        }
        // Forces AppAuth to refresh even if the current access token has not expired.
        if (needsRefresh) {
            authState.setNeedsTokenRefresh(true);
        }
        tokenSource.remainingMillis();
        try {
            authState.performActionWithFreshTokens(this.getTokenService(context), new AuthResultHandler(retryIndex, maxRetries, generation, context, authState, tokenSource, userId, callback, this));
        } catch (final IllegalStateException ex) {
            ex.getMessage();
            synchronized (this) {
                if (isCurrent(authState, generation)) {
                    ((AtomicLong) this.generationHolder.counter).incrementAndGet();
                    this.authState = new AuthState();
                    this.clearPersistedState();
                    this.entitlements = null;
                }
            }
            callback.onAuthResult(new AuthResult(AuthTokenResult.Status.AUTH_INVALID, null, generation));
        }
    }

    /**
     * Returns silently when serviceConfig is null. The authorization request below uses fixed
     * endpoints and does not wait for discovery.
     */
    public final void launchLogin(final Activity activity) {
        if (this.serviceConfig == null) {
            return;
        }
        final long currentTimeMillis = System.currentTimeMillis();
        // Example: lastDiscoveryMillis set 200000 ms ago skips discovery, while 300000 ms or more,
        // or a zero value, starts a new fetch if none is in progress.
        if (!this.authInProgress && (this.lastDiscoveryMillis <= 0L || currentTimeMillis - this.lastDiscoveryMillis >= 300000L)) {
            this.authInProgress = true;
            final Uri issuerUri = Uri.parse(apiBase());
            final DiscoveryCallback discoveryCallback = new DiscoveryCallback(this, 0);
            final Uri discoveryUri = issuerUri.buildUpon().appendPath(".well-known").appendPath("openid-configuration").build();
            AuthorizationServiceConfiguration.fetchFromUrl(discoveryUri, discoveryCallback, appAuthConfiguration().getConnectionBuilder());
        }
        final Uri uri = Uri.parse(apiBase() + "/api/v1/oauth/google/authorize");
        final Uri uri2 = Uri.parse(apiBase() + "/protocol/openid-connect/token");
        final Uri uri3 = Uri.parse(apiBase() + "/protocol/openid-connect/end-session");
        // The registration endpoint is null; only the authorization, token and end-session
        // endpoints are given.
        final AuthorizationServiceConfiguration authServiceConfiguration = new AuthorizationServiceConfiguration(uri, uri2, null, uri3);
        final AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(authServiceConfiguration, "YOUR_CLIENT_ID", ResponseTypeValues.CODE, Uri.parse("exampleauth://callback"));
        // Extra query parameters: device_id, only when the VPN settings hold one, and
        // app_version_code, always sent.
        final HashMap<String, String> hashMap = new HashMap<String, String>();
        final String deviceId = VpnManager.getInstance().settings.deviceId;
        if (!TextUtils.isEmpty(deviceId)) {
            hashMap.put("device_id", deviceId);
        }
        hashMap.put("app_version_code", String.valueOf(200200));
        // The nonce is 32 bytes from SecureRandom, Base64-encoded with a fresh value for every
        // login attempt.
        final byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        final String encodeToString = Base64.encodeToString(bytes, 11);
        authRequestBuilder.setScope(SCOPE);
        authRequestBuilder.setNonce(encodeToString);
        // The prompt value "login" asks the provider to show its login page even when a provider
        // session exists.
        authRequestBuilder.setPrompt("login");
        authRequestBuilder.setAdditionalParameters(hashMap);
        final AuthorizationRequest build = authRequestBuilder.build();
        final AuthorizationService service = this.getLoginService(activity);

        // Waits at most one second for the custom tabs connection and warms up the session with
        // the request URI; without a connected client the session stays null.
        final CustomTabsIntent.Builder intentBuilder = service.createCustomTabsIntentBuilder(build.toUri());
        intentBuilder.setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder()
                .setToolbarColor(-11821467)
                .setNavigationBarColor(-11821467)
                .build());
        intentBuilder.setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK);
        intentBuilder.setShowTitle(true);
        intentBuilder.setUrlBarHidingEnabled(true);
        final CustomTabsIntent customTabsIntent = intentBuilder.build();
        // No usable browser surfaces as ActivityNotFoundException to the caller of launchLogin.
        // The intent is pinned to the chosen browser package, and the outcome returns through
        // onActivityResult with request code 7301.
        final Intent managementIntent = service.getAuthorizationRequestIntent(build, customTabsIntent);
        activity.startActivityForResult(managementIntent, 7301);
    }

    // Checks issuer, client and, when requested, audience claims of a JWT.
    public static boolean validateIdToken(final String s, final boolean b) {
        // An empty token passes, so a state without an access or id token is not rejected here.
        if (TextUtils.isEmpty(s)) {
            return true;
        }
        final JSONObject decodeJwtPayload = decodeJwtPayload(s);
        if (decodeJwtPayload == null) {
            return false;
        }
        final String optString = decodeJwtPayload.optString("iss", "");
        if (!TextUtils.isEmpty(optString) && !apiBase().equals(optString)) {
            return false;
        }
        // The client is read from client_id, then clientId, then azp, taking the first non-empty
        // one. A token with none of them passes this check.
        String s2 = decodeJwtPayload.optString("client_id", "");
        if (TextUtils.isEmpty(s2)) {
            s2 = decodeJwtPayload.optString("clientId", "");
        }
        if (TextUtils.isEmpty(s2)) {
            s2 = decodeJwtPayload.optString("azp", "");
        }
        if (!TextUtils.isEmpty(s2) && !"YOUR_CLIENT_ID".equals(s2)) {
            return false;
        }
        // Access tokens are checked with b false and stop here. Id tokens also need a matching
        // audience.
        if (!b) {
            return true;
        }
        final Object opt = decodeJwtPayload.opt("aud");
        boolean b2 = false;
        audience:
        {
            if (opt instanceof String) {
                b2 = "YOUR_CLIENT_ID".equals(opt);
            }
            else {
                // An aud that is missing, or neither a string nor an array, fails. Example: aud
                // ["other", "YOUR_CLIENT_ID"] passes and aud ["other"] fails.
                if (!(opt instanceof JSONArray)) {
                    return false;
                }
                final JSONArray jsonArray = (JSONArray)opt;
                for (int i = 0; i < jsonArray.length(); ++i) {
                    if ("YOUR_CLIENT_ID".equals(jsonArray.optString(i))) {
                        b2 = true;
                        break audience;
                    }
                }
                b2 = false;
            }
        }
        return b2;
    }

    // Rejects a stored configuration whose client, redirect, endpoints or issuer point elsewhere.
    public static boolean isValid(final AuthState authState, final String s) {
        // A state that is not authorized passes without parsing s.
        if (!authState.isAuthorized()) {
            return true;
        }
        final boolean issuerMatches;
        try {
            final JSONObject jsonObject = new JSONObject(s);
            // Every clientId, client_id, redirectUri and redirect_uri value found anywhere in the
            // JSON must match; keys that never occur do not fail the check.
            if (!allValuesEqual("YOUR_CLIENT_ID", jsonObject, "clientId", "client_id")
                    || !allValuesEqual("exampleauth://callback", jsonObject, "redirectUri", "redirect_uri")) {
                return false;
            }
            final String[] endpointKeys = {"authorizationEndpoint", "tokenEndpoint", "endSessionEndpoint",
                    "registrationEndpoint"};
            final ArrayList<String> list = new ArrayList<String>();
            collectStrings(jsonObject, list, endpointKeys);
            for (final String str : list) {
                if (!str.startsWith(apiBase() + "/")) {
                    return false;
                }
            }
            issuerMatches = allValuesEqual(apiBase(), jsonObject, "issuer", "iss");
        }
        catch (final Exception ex) {
            ex.getMessage();
            return false;
        }
        // Any parse error above returns false. The result also needs the issuer to match and both
        // tokens to pass validateIdToken.
        return issuerMatches && validateIdToken(authState.getAccessToken(), false) && validateIdToken(authState.getIdToken(), true);
    }

    /**
     * Returns true when no non-empty string value exists under any of the keys, because an empty
     * list has nothing to mismatch.
     */
    public static boolean allValuesEqual(final String s, final JSONObject jsonObject, final String... array) {
        final ArrayList<String> list = new ArrayList<String>();
        collectStrings(jsonObject, list, array);
        for (final String s2 : list) {
            if (!s.equals(s2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks objects and arrays recursively and appends each non-empty string value stored under
     * one of the given keys. A matching key whose value is an object or array is still descended
     * into on the next step.
     */
    public static void collectStrings(final Object o1, final ArrayList<String> list, final String... array) {
        if (o1 instanceof JSONObject) {
            final JSONObject jsonObject = (JSONObject)o1;
            final Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                final String s = keys.next();
                final Object opt = jsonObject.opt(s);
                // A key is compared with the names until the first match, so a key is added at
                // most once, however often it is listed.
                final String[] array2 = array;
                for (int length = array2.length, i = 0; i < length; ++i) {
                    if (array2[i].equals(s)) {
                        if (opt instanceof String) {
                            final String s2 = (String)opt;
                            if (!TextUtils.isEmpty(s2)) {
                                list.add(s2);
                            }
                            break;
                        }
                        break;
                    }
                }
                // Every value is descended into, including values under matched keys, so a nested
                // {"issuer": {"issuer": "x"}} still yields "x".
                collectStrings(opt, list, array);
            }
        }
        else if (o1 instanceof JSONArray) {
            final JSONArray jsonArray = (JSONArray)o1;
            int j = 0;
            while (j < jsonArray.length()) {
                collectStrings(jsonArray.opt(j), list, array);
                ++j;
            }
        }
    }

    /**
     * Rebuilds a request with the same client, redirect URI and scope as launchLogin and attaches
     * the given code. This lets AppAuth treat an authorization code obtained elsewhere as the
     * response to that request.
     */
    public static AuthorizationResponse createMigrationResponse(final AuthorizationServiceConfiguration configuration, final String authorizationCode) {
        final AuthorizationRequest.Builder requestBuilder = new AuthorizationRequest.Builder(configuration, "YOUR_CLIENT_ID", ResponseTypeValues.CODE, Uri.parse("exampleauth://callback"));
        requestBuilder.setScope(SCOPE);
        final AuthorizationRequest request = requestBuilder.build();
        return new AuthorizationResponse.Builder(request).setAuthorizationCode(authorizationCode).build();
    }

    /**
     * Reads the second dot-separated segment as Base64 JSON. Returns null when there are fewer
     * than two segments or when decoding or parsing fails; the signature is not checked.
     */
    public static JSONObject decodeJwtPayload(final String token) {
        try {
            final String[] parts = token.split("\\.");
            if (parts.length < 2) {
                return null;
            }
            final byte[] bytes = Base64.decode(parts[1], 10);
            final String json = new String(bytes, StandardCharsets.UTF_8);
            return new JSONObject(json);
        } catch (final Exception ex) {
            ex.getMessage();
            return null;
        }
    }

    /**
     * Double-checked locking on the volatile field means concurrent first calls build only one
     * client.
     */
    public static OkHttpClient getHttpClient() {
        if (AuthManager.httpClient == null) {
            synchronized (AuthManager.class) {
                if (AuthManager.httpClient == null) {
                    final OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.addInterceptor(new AuthInterceptor());
                    final TimeUnit unit = TimeUnit.SECONDS;
                    // Connect and read timeouts are 30 seconds each.
                    builder.connectTimeout(30L, unit);
                    builder.readTimeout(30L, unit);
                    AuthManager.httpClient = builder.build();
                }
            }
        }
        return AuthManager.httpClient;
    }

    /**
     * The base URL that stands for https://api.example, the OpenID provider and account API, read
     * from the app's hosts setting file.
     */
    public static String apiBase() {
        return SwanApplication.getInstance().configLoader.get("host.api.example", "https://api.example");
    }

    /**
     * The base URL that stands for https://auth.example, the issuer of the native sign-in's
     * tokens, read from the app's hosts setting file.
     */
    public static String authBase() {
        return SwanApplication.getInstance().configLoader.get("host.auth.example", "https://auth.example");
    }

    /**
     * AppAuth opens its connections through this builder. A plain http base from the setting file
     * (the backend stand-in) can't go through AppAuth's https-only default, so such a base gets a
     * plain connection and no https check of the issuer.
     */
    public static AppAuthConfiguration appAuthConfiguration() {
        final boolean plainHttp = apiBase().startsWith("http://");
        return new AppAuthConfiguration.Builder()
                .setBrowserMatcher(AnyBrowserMatcher.INSTANCE)
                .setConnectionBuilder(plainHttp ? CONNECTION_BUILDER : DefaultConnectionBuilder.INSTANCE)
                .setSkipIssuerHttpsCheck(plainHttp)
                .build();
    }

    // The timeouts and redirect rule of AppAuth's default builder, without its https check.
    public static final ConnectionBuilder CONNECTION_BUILDER = uri -> {
        final HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(10000);
        connection.setInstanceFollowRedirects(false);
        return connection;
    };

    public static final String SCOPE = "openid profile email";

    /**
     * A tier counts as paid when it is PRO or MAX; FREE, unknown and missing tiers do not.
     */
    public static boolean isEntitled(final String tier) {
        return "PRO".equalsIgnoreCase(tier) || "MAX".equalsIgnoreCase(tier);
    }

    /**
     * Double-checked locking on the volatile instance field, as getHttpClient does.
     */
    public static AuthManager getInstance() {
        if (AuthManager.instance == null) {
            synchronized (AuthManager.class) {
                if (AuthManager.instance == null) {
                    AuthManager.instance = new AuthManager();
                }
            }
        }
        return AuthManager.instance;
    }

    /**
     * Only OAuth token-endpoint errors count. An invalid_grant of any other error type returns
     * false, and so does a null exception.
     */
    public static boolean isInvalidGrant(final AuthorizationException exception) {
        if (exception == null) {
            return false;
        }
        final String error = exception.error;
        if (exception.type != AuthorizationException.TYPE_OAUTH_TOKEN_ERROR) {
            return false;
        }
        return "invalid_grant".equals(error) || "invalid_token".equals(error);
    }

    /**
     * Reads the refresh token before the state is replaced, because the revocation below needs it
     * after authState has been cleared.
     */
    public final void logout() {
        final String refreshToken;
        if (this.authState != null) {
            refreshToken = this.authState.getRefreshToken();
        } else {
            refreshToken = null;
        }
        this.getUserId();
        // Bumping the generation under the lock makes every pending callback or poll for the old
        // session fail its isCurrent and isSessionValid checks.
        synchronized (this) {
            ((AtomicLong) this.generationHolder.counter).incrementAndGet();
            this.authState = new AuthState();
            this.clearAuthState();
        }
        this.entitlements = null;
        // Subscribers learn about the lost entitlements even when there is no refresh token to
        // revoke.
        EventBus.getDefault().post(new EntitlementsChanged());
        if (TextUtils.isEmpty(refreshToken)) {
            return;
        }
        // Revoke the refresh token on the server; the result is not awaited.
        final String deviceId = VpnManager.getInstance().settings.deviceId;
        final FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("token", refreshToken);
        formBuilder.add("token_type_hint", "refresh_token");
        formBuilder.add("client_id", "YOUR_CLIENT_ID");
        if (!TextUtils.isEmpty(deviceId)) {
            formBuilder.add("device_id", deviceId);
        }
        final FormBody formBody = formBuilder.build();
        final Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(apiBase() + "/protocol/openid-connect/revoke");
        requestBuilder.post(formBody);
        final Request request = requestBuilder.build();
        // Sent through a new OkHttpClient rather than the one from getHttpClient. RevokeCallback
        // receives the outcome, and logout has already returned by then.
        FirebasePerfOkHttpClient.enqueue(new OkHttpClient().newCall(request), new RevokeCallback());
    }

    /**
     * The state is first saved encrypted through AuthStateCrypto. The MMKV copy is removed only if
     * that save succeeds. Returns false when the state is stale or the save fails.
     */
    public final synchronized boolean notifyStateChanged(final AuthState authState, final long generation) {
        // Running under the instance lock means setAuthState cannot swap the state between the
        // generation check and the save.
        if (this.isCurrent(authState, generation)) {
            final String authStateJson = authState.jsonSerializeString();
            if (AuthStateCrypto.saveEncrypted(SwanApplication.getInstance(), authStateJson)) {
                MMKV.defaultMMKV().removeValueForKey("hp_auth_state");
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the device description and posts it under the current generation. Any exception
     * during building or posting is caught and not rethrown.
     */
    public final void uploadDeviceInfo() {
        try {
            final String manufacturer = Build.MANUFACTURER;
            final String s = (manufacturer != null) ? manufacturer.trim() : "";
            final String model = Build.MODEL;
            final String s2 = (model != null) ? model.trim() : "";
            // The manufacturer prefix is compared case-insensitively. Example: "Acme" with "acme
            // X1" gives "acme X1", and with "X1" gives "Acme X1". An empty manufacturer always
            // leaves just the model.
            final String deviceName = (s2.toLowerCase(Locale.ROOT).startsWith(s.toLowerCase(Locale.ROOT)) ? s2 : s + " " + s2).trim();
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("deviceName", deviceName);
            jsonObject.put("deviceModel", s2);
            jsonObject.put("osVersion", "Android " + Build.VERSION.RELEASE);
            jsonObject.put("appVersion", "20.2.0");
            ApiClient.postDeviceInfo(this.currentGeneration(), jsonObject, new RevokeCallback());
        }
        catch (final Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * Only a caller whose generation is still valid can advance the counter, so a stale caller
     * cannot end a newer session.
     */
    public final synchronized void bumpGeneration(final long generation) {
        if (this.generationHolder.isValid(generation)) {
            ((AtomicLong) this.generationHolder.counter).incrementAndGet();
        }
    }

    /**
     * Advances the counter without any check, so any state captured under an older generation
     * stops being current.
     */
    public final synchronized long nextGeneration() {
        return ((AtomicLong) this.generationHolder.counter).incrementAndGet();
    }

    public final synchronized void clearPersistedState() {
        this.clearAuthState();
    }

    /**
     * Removes both stored copies, the MMKV key and the encrypted SharedPreferences entry; commit
     * writes synchronously before returning.
     */
    public final synchronized void clearAuthState() {
        MMKV.defaultMMKV().removeValueForKey("hp_auth_state");
        SwanApplication.getInstance().getApplicationContext().getSharedPreferences("haloswan_auth_state_encrypted", Context.MODE_PRIVATE).edit()
                .remove("auth_state").commit();
    }

    /**
     * Does nothing unless both the state object and the generation still match. Otherwise it ends
     * the session the same way as the refresh failure in fetchAccessToken.
     */
    public final synchronized void resetStateIfCurrent(final AuthState authState, final long generation) {
        if (!isCurrent(authState, generation)) {
            return;
        }
        ((AtomicLong) this.generationHolder.counter).incrementAndGet();
        this.authState = new AuthState();
        this.clearPersistedState();
        this.entitlements = null;
    }

    /**
     * When the user is not logged in, the listener gets null at once and no request is made;
     * otherwise SubscriptionsCallback receives the response.
     */
    public final void fetchSubscriptions(final SubscriptionsListener listener) {
        if (!isLoggedIn()) {
            listener.onSubscriptions(null);
            return;
        }
        final Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(apiBase() + "/api/v1/app/me/subscriptions");
        requestBuilder.header("X-Product-Id", "YOUR_PRODUCT_ID");
        requestBuilder.get();
        final Request request = requestBuilder.build();
        FirebasePerfOkHttpClient.enqueue(getHttpClient().newCall(request), new SubscriptionsCallback(listener));
    }

    /**
     * Snapshots generation and user id together under the lock. An invalid session gets a null
     * response right away.
     */
    public final void fetchUserInfo(final JsonCallback callback) {
        final long generation;
        final String userId;
        synchronized (this) {
            generation = ((AtomicLong) this.generationHolder.counter).get();
            userId = this.getUserId();
            if (!this.isSessionValidLocked(generation, userId)) {
                if (callback != null) {
                    callback.onResponse(null);
                }
                return;
            }
        }

        final Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(apiBase() + "/api/v1/userinfo");
        requestBuilder.get();
        final Request request = requestBuilder.build();

        // ServerRequestTask receives the snapshot generation and user id along with the callback.
        FirebasePerfOkHttpClient.enqueue(getHttpClient().newCall(request), new ServerRequestTask(this, generation, userId, callback, 1));
    }

    public final String getAccessToken() {
        if (this.authState != null) {
            return this.authState.getAccessToken();
        }
        return null;
    }

    /**
     * Built from the application context so the service does not keep a reference to the activity
     * passed in. This lazy creation is not synchronized, unlike getTokenService.
     */
    public final AuthorizationService getLoginService(final Context context) {
        if (this.loginService == null) {
            this.loginService = new AuthorizationService(context.getApplicationContext(), appAuthConfiguration());
        }
        return this.loginService;
    }

    /**
     * Prefers the cached entitlements object and falls back to the access token's entitlements
     * claim. Example: a payload {"entitlements":{"halo":"PRO"}} gives "PRO", while a missing claim
     * or missing halo key gives "FREE".
     */
    public final String getEntitlementTier() {
        final JSONObject tierSource;
        if (this.entitlements != null) {
            tierSource = this.entitlements;
        } else {
            final String accessToken = this.getAccessToken();
            final JSONObject payload;
            if (accessToken == null) {
                payload = null;
            } else {
                payload = decodeJwtPayload(accessToken);
            }
            if (payload != null) {
                tierSource = payload.optJSONObject("entitlements");
            } else {
                tierSource = null;
            }
        }
        if (tierSource == null) {
            return "FREE";
        }
        return tierSource.optString("halo", "FREE");
    }

    /**
     * Uses double-checked locking on the instance monitor, so concurrent refreshes share one
     * service.
     */
    public final AuthorizationService getTokenService(final Context context) {
        if (this.tokenService == null) {
            synchronized (this) {
                if (this.tokenService == null) {
                    this.tokenService = new AuthorizationService(context.getApplicationContext(), appAuthConfiguration());
                }
            }
        }
        return this.tokenService;
    }

    public final long currentGeneration() {
        return ((AtomicLong) this.generationHolder.counter).get();
    }

    /**
     * The user id is the id token's sub claim. It is null when there is no state, no id token, an
     * undecodable token or no sub.
     */
    public final String getUserId() {
        final String idToken;
        if (this.authState != null) {
            idToken = this.authState.getIdToken();
        } else {
            idToken = null;
        }
        final JSONObject payload;
        if (idToken == null) {
            payload = null;
        } else {
            payload = decodeJwtPayload(idToken);
        }
        if (payload != null) {
            return payload.optString("sub", null);
        }
        return null;
    }

    /**
     * Reads the email claim from the id token the same way getUserId reads sub.
     */
    public final String getUserEmail() {
        final String idToken;
        if (this.authState != null) {
            idToken = this.authState.getIdToken();
        } else {
            idToken = null;
        }
        final JSONObject payload;
        if (idToken == null) {
            payload = null;
        } else {
            payload = decodeJwtPayload(idToken);
        }
        if (payload != null) {
            return payload.optString("email", null);
        }
        return null;
    }

    /**
     * Returns isEntitled for the current tier, so it is true for PRO or MAX.
     */
    public final boolean isFreeTier() {
        return isEntitled(getEntitlementTier());
    }

    /**
     * Requires the very same AuthState object, compared by reference, and a generation that
     * generationHolder still accepts.
     */
    public final boolean isCurrent(final AuthState authState, final long generation) {
        return this.authState == authState && this.generationHolder.isValid(generation);
    }

    /**
     * Reads the volatile field once into a local, so the null check and isAuthorized act on the
     * same object.
     */
    public final boolean isLoggedIn() {
        final AuthState state = this.authState;
        return state != null && state.isAuthorized();
    }
}
