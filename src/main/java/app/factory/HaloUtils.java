package app.factory;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.fenrivel.haloswan.ConfigLoader;
import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.http.core.HttpMethods;
import com.fenrivel.haloswan.pay.TierResolver;
import com.fenrivel.haloswan.ui.model.HaloDeviceResult;
import com.fenrivel.haloswan.ui.model.HaloServerRemote;
import com.fenrivel.haloswan.ui.model.HaloServerShort;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.callback.TaskCallback;
import app.callbacks.VpnUtils;
import app.core2.TaggedHolder;
import app.http.request.RequestCall;

/**
 * The app's calls to its own backend. Each builds a RequestCall (host, API path, parameters), gives
 * it the envelope parser for the expected data class and the caller's listener, starts it and
 * returns it so that the caller can cancel it. Hosts named in the code go through the setting
 * file first (see routeHost).
 */
public final class HaloUtils {
    public static final String PATH_DEVICE = "/api/device/";
    public static final String PATH_SERVER_SHORT = "/api/server/short/A/";

    /**
     * Setting-file key of the remote config path; the code names no path for it.
     */
    public static final String KEY_REMOTE_PATH = "remote_config_path";
    public static final String DEFAULT_REMOTE_PATH = "/api/config/remote/";

    /**
     * Setting-file keys for hosts are "host." plus the host name the code uses, for example
     * "host.service.example". The value is the base URL that stands for it.
     */
    public static final String HOST_KEY_PREFIX = "host.";

    private HaloUtils() {
    }

    /**
     * GET /api/device/ on the API host, with the fallback host for one retry. The reply's data is a
     * HaloDeviceResult (serverTime, serverCountry, ...).
     */
    public static RequestCall requestDeviceInfo(Context context, TaskCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        params.put("deviceId", androidId == null ? "" : androidId.toLowerCase(Locale.US));
        params.put("packageName", context.getPackageName());
        params.put("country", VpnUtils.getSimCountry(context));
        params.put("locale", VpnUtils.getLocaleCountry());
        params.put("tzCountry", VpnUtils.getTimezoneCountry());
        return startApiCall(context, PATH_DEVICE, params, HaloDeviceResult.class, HttpMethods.GET, callback);
    }

    /**
     * The server list at path (/api/server/short/A/, or /api/server/short/A/vip/ with a grant).
     * sign is SignUtils.getSign of the server time; text, the key the app holds for the server
     * fields, is sent as "key" when it has one. The free list is a GET with the fallback host; a
     * grant is sent in a POST form. The reply's data is a HaloServerShort list.
     */
    public static RequestCall requestServerShort(Context context, String text, String sign, String path, String grant, TaskCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("sign", sign == null ? "" : sign);
        if (text != null && !text.isEmpty()) {
            params.put("key", text);
        }
        HttpMethods method = HttpMethods.GET;
        if (grant != null) {
            params.put("grant", grant);
            method = HttpMethods.POST;
        }
        return startApiCall(context, path, params, HaloServerShort.class, method, callback);
    }

    /**
     * GET of the remote config from one of the remote hosts, with the attempt's timeout. The path
     * comes from the setting file. The reply is {"code":"200","data":{...}} with RemoteConfigKeys
     * in data, parsed as a HaloServerRemote; no fallback host, the caller walks its own host list.
     */
    public static RequestCall requestRemoteDomain(Context context, String host, long timeoutMs, TaskCallback callback) {
        String path = setting(KEY_REMOTE_PATH, DEFAULT_REMOTE_PATH);
        RequestCall call = new RequestCall(context, routeHost(host), path, new HashMap());
        call.method = HttpMethods.GET;
        call.timeoutMillis = timeoutMs;
        call.listener = callback;
        call.setHandler(new TaggedHolder(HaloServerRemote.class));
        call.execute();
        return call;
    }

    /**
     * The API host is c_2.o(), its fallback c_2.q(host); both go through the setting file. A GET
     * retries once on the fallback (RequestCall.retryOnFailure), which does nothing when both
     * hosts route to the same base URL.
     */
    public static RequestCall startApiCall(Context context, String path, HashMap params, Class dataClass, HttpMethods method, TaskCallback callback) {
        String apiHost = com.bumptech.glide.c_2.o();
        RequestCall call = new RequestCall(context, routeHost(apiHost), path, params);
        call.method = method;
        String fallback = com.bumptech.glide.c_2.q(apiHost);
        if (method == HttpMethods.GET && fallback != null) {
            call.fallbackUrl = routeHost(fallback);
        }
        call.listener = callback;
        call.setHandler(new TaggedHolder(dataClass));
        call.execute();
        return call;
    }

    /**
     * A base URL named in the code ("http://service.example", "http://203.0.113.10") is looked up
     * in the setting file under "host." plus its host name; without an entry it stays as it is.
     */
    public static String routeHost(String url) {
        if (url == null || url.isEmpty()) {
            return url;
        }
        String name = Uri.parse(url.contains("://") ? url : "http://" + url).getHost();
        if (name == null || name.isEmpty()) {
            return url;
        }
        return setting(HOST_KEY_PREFIX + name.toLowerCase(Locale.ROOT), url);
    }

    public static String setting(String key, String defaultValue) {
        SwanApplication application = SwanApplication.getInstance();
        ConfigLoader loader = application == null ? null : application.configLoader;
        return loader == null ? defaultValue : loader.get(key, defaultValue);
    }

    /**
     * A purchase that does not renew runs for its plan's length from the purchase time: 366 days
     * for a year, 8 for a week, 31 for any other plan (the lengths SubscriptionUtils stores).
     */
    public static boolean isSubscriptionExpired(List<String> productIds, long now, long purchaseTimeMillis) {
        String productId = productIds == null || productIds.isEmpty() ? null : productIds.get(0);
        TierResolver.Tier tier = TierResolver.tierOf(productId);
        long days = tier == TierResolver.Tier.YEAR ? 366L : tier == TierResolver.Tier.WEEK ? 8L : 31L;
        return now > purchaseTimeMillis + days * 24L * 3600L * 1000L;
    }

    /**
     * The avatar shows the first letter of the e-mail, upper-cased, in place of the icon; without
     * an e-mail the icon shows and the letter is hidden.
     */
    public static void setInitialLabel(View root, int initialId, int iconId, String email) {
        if (root == null) {
            return;
        }
        String text = email == null ? "" : email.trim();
        boolean hasInitial = !text.isEmpty();
        TextView initial = root.findViewById(initialId);
        View icon = root.findViewById(iconId);
        if (initial != null) {
            initial.setText(hasInitial ? text.substring(0, text.offsetByCodePoints(0, 1)).toUpperCase(Locale.getDefault()) : "");
            initial.setVisibility(hasInitial ? View.VISIBLE : View.GONE);
        }
        if (icon != null) {
            icon.setVisibility(hasInitial ? View.GONE : View.VISIBLE);
        }
    }
}
