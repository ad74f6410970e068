package app.callbacks;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.base.BaseActivity;
import com.fenrivel.haloswan.helper.DialogBuilder;
import com.fenrivel.haloswan.helper.DialogFactory;
import com.fenrivel.haloswan.ui.model.FirebaseServerResult;
import com.fenrivel.haloswan.ui.model.FirebaseShortServerResult;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.ui.model.HaloServerRemote;
import com.fenrivel.haloswan.ui.model.HaloServerShort;
import com.fenrivel.haloswan.vpn.transport.TransportProfileParser;

import app.base2.ExceptionLogger;
import rx.operators.CallableObservable;
import rx.operators.MappedObservable;
import app.properties.VpnPropertyUtils;
import app.remote2.RemoteConfigManager;
import app.scheduler2.HandlerScheduler;
import app.scheduler2.MainSchedulers;
import app.teltetor.AppRuntimeHelper;
import app.teltetor.VpnManager;
import app.session.SessionInfo;
import app.ui.handlers.AbstractRunnable;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.operators.maybe.MaybeCallbackObserver;
import io.reactivex.internal.operators.maybe.MaybeFromCallable;
import io.reactivex.internal.operators.maybe.MaybeObserveOn;
import io.reactivex.internal.operators.maybe.MaybeSubscribeOn;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class VpnUtils {

    public static final String[] restrictedProtocols = new String[]{
            "tls",
            "reality",
            "ws",
            "xhttp",
            "grpc",
            "hysteria2",
            "ik2"
    };

    public static final String[] normalProtocols = new String[]{
            "hysteria2",
            "ik2",
            "tls",
            "reality",
            "ws",
            "xhttp",
            "grpc"
    };
    public static long lastCacheTime;

    public static void showDialog(BaseActivity activity, String title, String msg, String positiveText, Runnable positiveAction) {
        if (activity == null) {
            int logLevel = ExceptionLogger.DEFAULT_LEVEL;
            return;
        }
        DialogBuilder builder = DialogFactory.normal(activity);
        builder.title = title;
        builder.message = msg;
        builder.alignMessageStart = true;
        builder.positiveText = positiveText;
        builder.expiryCheck = null;
        builder.dismissCallback = new PurchaseCallback(0, positiveAction);
        builder.show();
    }
    public static boolean isContextAlive(Context context) {
        if (context == null) {
            return false;
        } else if (context instanceof Activity) {
            return !((Activity) context).isDestroyed();
        } else if (context instanceof Application) {
            return true;
        }
        return false;
    }
    public static boolean hasVpnNetwork(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = cm.getAllNetworks();
        int networkCount = networks.length;
        int logLevel = ExceptionLogger.DEFAULT_LEVEL;
        boolean found = false;
        for (int i = 0; i < networks.length; i++) {
            NetworkCapabilities caps = null;
            try {
                caps = cm.getNetworkCapabilities(networks[i]);
            } catch (Exception e) {
            }
            networks[i].toString();
            logLevel = ExceptionLogger.DEFAULT_LEVEL;

            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {

                caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
                found = true;
            }

        }
        logLevel = ExceptionLogger.DEFAULT_LEVEL;
        return found;
    }
    public static boolean isBlankString(String string) {
        if (string == null || "".equals(string)
                || "null".equals(string.trim())) {
            return true;
        }

        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
                return false;
            }
        }
        return true;
    }
    public static boolean isFilterEnabled() {
        List selectedIds = VpnPropertyUtils.protocolFilter;
        Set<String> availableIds = new HashSet<>();

        return !(selectedIds == null
                || selectedIds.isEmpty()
                || availableIds.containsAll(selectedIds));
    }
    public static boolean isNotBlankString(String string) {

        return !isBlankString(string);
    }

    public static String joinNonNull(Iterator parts, String sep) {
        if (parts == null) {
            return null;
        }
        if (!parts.hasNext()) {
            return "";
        }
        Object first = parts.next();
        if (!parts.hasNext()) {
            return first != null ? first.toString() : "";
        }

        StringBuilder buffer = new StringBuilder(256);
        if (first != null) {
            buffer.append(first);
        }
        while (parts.hasNext()) {
            buffer.append(sep);
            Object obj = parts.next();
            if (obj != null) {
                buffer.append(obj);
            }
        }
        return buffer.toString();
    }
    public static void showToast(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        msg = Html.fromHtml(msg != null ? msg : "", Html.FROM_HTML_MODE_LEGACY).toString();
        try {

            Toast toast = Toast.makeText(SwanApplication.getInstance().getApplicationContext(), msg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } catch (Exception e) {
            ExceptionLogger.logException(e);
            final String text = msg;
            new Handler(Looper.getMainLooper()).post(() -> {
                Toast toast = Toast.makeText(SwanApplication.getInstance().getApplicationContext(), text, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            });
        }
    }
    public static String normalizeCountryCode(String code) {
        if (code == null) {
            return "";
        }
        String normalized = code.trim();
        if (normalized.length() != 2) {
            return "";
        }
        normalized = normalized.toUpperCase(Locale.ROOT);
        char first = normalized.charAt(0);
        char second = normalized.charAt(1);
        if (first < 'A' || first > 'Z' || second < 'A' || second > 'Z') {
            return "";
        }
        return normalized;
    }
    public static void fetchServerList(final ArrayList statList, final SessionInfo sessionInfo, final Consumer callback) {
        com.unity3d.ads.core.data.repository.d_2 serverCallable =
                new com.unity3d.ads.core.data.repository.d_2(4, statList, sessionInfo);
        Observable fetchFromNetwork =
                new CallableObservable(serverCallable, 0).subscribeOn(Schedulers.computation());

        UrlBuilder urlBuilder = new UrlBuilder(sessionInfo);
        new MappedObservable(fetchFromNetwork, urlBuilder, 2).observeOn(MainSchedulers.getMainThread())
                .subscribe(
                        new ConsumerAdapter(callback),
                        Functions.emptyConsumer());

    }
    public static DefaultLabel detectCountry(
            String simCountry,
            String networkCountry,
            String timezoneCountry,
            String localeCountry) {
        DefaultLabel sim = createCountryInfo(simCountry, "sim");
        if (!sim.name.isEmpty()) {
            return sim;
        }
        DefaultLabel network = createCountryInfo(networkCountry, "ip");
        if (!network.name.isEmpty()) {
            return network;
        }
        DefaultLabel timezone = createCountryInfo(timezoneCountry, "timezone");
        if (!timezone.name.isEmpty()) {
            return timezone;
        }
        return createCountryInfo(localeCountry, "locale");
    }
    public static String safeGetString(Supplier<String> supplier) {
        try {
            String result = supplier.get();
            if (result == null) {
                return null;
            }
            int nullIndex = result.indexOf('\u0000');
            if (nullIndex >= 0) {
                result = result.substring(0, nullIndex);
            }
            result = result.trim();
            return result.isEmpty() ? null : result;
        } catch (RuntimeException ignored) {
            return null;
        }
    }
    public static long parseLongSafe(String str) {
        long ret = 0;
        try {
            ret = Long.parseLong(str);
        } catch (Exception e) {
            e.toString();
            int logLevel = ExceptionLogger.DEFAULT_LEVEL;
        }
        return ret;
    }
    public static void addEndpoint(String name, String value, int port, ArrayList<LabeledCount> list) {
        if (port <= 0) {
            return;
        }
        if (isBlankString(value)) {
            return;
        }
        list.add(new LabeledCount(name, port));
    }
    public static void addSupportedProtocols(HashSet<String> set, HaloServer svr) {
        // hysteria2 is only offered when the server's transport profile has it enabled.
        if (svr.serverPortHy2 > 0 && TransportProfileParser.resolveHy2Profile(svr).valid) {
            set.add("hysteria2");
        }
        if (svr.serverPortReality > 0) {
            set.add("reality");
        }
        if (svr.serverPortTls > 0) {
            set.add("tls");
        }
        if (svr.serverPortIk > 0) {
            set.add("ik2");
        }
    }
    public static void addHttpProtocols(HashSet<String> set, HaloServer item) {
        if (item.serverPortXhttp > 0 && !isBlankString(item.serverPathXhttp)) {
            set.add("xhttp");
        }
        if (item.serverPortWs > 0 && !isBlankString(item.rayPath)) {
            set.add("ws");
        }
    }

    public static void showDialogWithCallback(BaseActivity activity, String title, String msg, String positiveText, String negativeText, Runnable positiveAction, AbstractRunnable negativeAction) {
        if (activity == null) {
            int logLevel = ExceptionLogger.DEFAULT_LEVEL;
            return;
        }
        DialogBuilder builder = DialogFactory.normal(activity);
        builder.title = title;
        builder.message = msg;
        builder.alignMessageStart = true;
        final RunnableContinuation runnableContinuation = new RunnableContinuation(positiveAction);
        builder.positiveText = positiveText;
        builder.expiryCheck = runnableContinuation;
        builder.showNegativeButton = true;
        builder.negativeText = negativeText;
        builder.clickCallback = new PurchaseCallback(1, negativeAction);

        builder.show();
    }

    public static String decryptAes(String content, String password05) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] encrypted1 = java.util.Base64.getMimeDecoder().decode(content);
        byte[] raw = (password05).getBytes();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

        byte[] iv = ("myhalovpnbestvpn").getBytes();
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);
        byte[] original = cipher.doFinal(encrypted1);
        String originalString = new String(original, "UTF-8");
        return originalString;
    }
    public static String md5SignParams(HashMap<String, String> params) {
        StringBuilder sb = new StringBuilder();
        TreeMap<String, String> paramTreeMap = new TreeMap<>();
        paramTreeMap.putAll(params);
        int endSign = 0;
        for (Map.Entry<String, String> entry : paramTreeMap.entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue());
            if (endSign < paramTreeMap.size() - 1) {
                sb.append("&");
            }
            endSign++;
        }
        int logLevel = ExceptionLogger.DEFAULT_LEVEL;
        String below = "SIGN_SALT_PLACEHOLDER";
        String sortParams = below + sb.toString() + below;
        byte[] b = sortParams.getBytes(Charset.forName("UTF-8"));
        char[] HEX = {
                '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        char[] chars = null;
        try {
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            mdInst.update(b);
            byte[] md = mdInst.digest();
            int j = md.length;
            chars = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                chars[k++] = HEX[byte0 >>> 4 & 0xf];
                chars[k++] = HEX[byte0 & 0xf];
            }
        } catch (NoSuchAlgorithmException unused) {
            return "";
        }
        return new String(chars);
    }
    public static ArrayList<String> sortProtocols(HashSet<String> set) {
        boolean restricted = false;
        List vl = AppRuntimeHelper.getAdListHolder().getVlCountry();
        String cur = VpnManager.getInstance().currentCountry();
        if (vl.contains(cur)) {
            restricted = true;
        }
        HaloServerRemote remoteConfig;
        String sort = "h,i";
        if (restricted) {
            remoteConfig = RemoteConfigManager.loadRemote();
            if (remoteConfig != null && !TextUtils.isEmpty(remoteConfig.restrictedSort)) {
                sort = remoteConfig.restrictedSort;
            }else {
                sort = "t,i";
            }

        } else {
            remoteConfig = RemoteConfigManager.loadRemote();
            if (remoteConfig != null && !TextUtils.isEmpty(remoteConfig.normalSort)) {
                sort = remoteConfig.normalSort;
            }
        }

        String[] ref;
        ref = restricted ? restrictedProtocols : VpnUtils.normalProtocols;
        ArrayList<String> ret = new ArrayList<>();
        if (VpnUtils.isBlankString(sort)) {
            ArrayList<String> intersectionProtocols = VpnUtils.intersectProtocols(set, ref);
            ret.addAll(intersectionProtocols);
            return ret;
        }
        // Each character of the sort string selects the protocols starting with it, in order.
        for (int i = 0; i < sort.length(); i++) {
            char s = sort.charAt(i);
            for (String s2:set){
                if (s2.startsWith(String.valueOf(s)) && !ret.contains(s2)){
                    ret.add(s2);
                }
            }
        }
        if (ret.isEmpty()) {
            ArrayList<String> intersectionProtocols = VpnUtils.intersectProtocols(set, ref);
            ret.addAll(intersectionProtocols);
        }
        return ret;
    }
    public static List filterServers(List<HaloServer> serverList) {
        HashSet<String> allowedDeduped = new HashSet<>();
        if (serverList == null || serverList.isEmpty()) {
            return serverList;
        }
        if (!VpnUtils.isFilterEnabled()) {
            return serverList;
        }
        allowedDeduped.addAll(VpnPropertyUtils.protocolFilter);
        ArrayList<HaloServer> filteredServers = new ArrayList<>();

        for (HaloServer server : serverList) {
            if (server == null || allowedDeduped.isEmpty()) {
                continue;
            }
            HashSet<String> set = new HashSet<>();
            ArrayList<String> list = new ArrayList<>();
            String[] ref = normalProtocols;
            if (!VpnUtils.isBlankString(server.serverCfDomain)) {
                addSupportedProtocols(set, server);
                addHttpProtocols(set, server);
                list.addAll(VpnUtils.intersectProtocols(set, ref));
                if (list.isEmpty()) {
                    HashSet<String> baseSet = new HashSet<>();
                    addSupportedProtocols(baseSet, server);
                    if (baseSet.isEmpty()) {
                        baseSet.add("old");
                    }
                    list.addAll(VpnUtils.intersectProtocols(baseSet, ref));
                    if (list.isEmpty()) {
                        list.add("old");
                    }
                }
            } else {
                if ("ws".equals(server.rayNet) && VpnUtils.isBlankString(server.serverCfDomain)) {
                    list.addAll(VpnUtils.buildTransportList(server));
                    if (list.isEmpty()) {
                        addSupportedProtocols(set, server);
                        if (set.isEmpty()) {
                            set.add("old");
                        }
                        list.addAll(VpnUtils.intersectProtocols(set, ref));
                        if (list.isEmpty()) {
                            list.add("old");
                        }
                    }
                } else {
                    addSupportedProtocols(set, server);
                    if (set.isEmpty()) {
                        set.add("old");
                    }
                    list.addAll(VpnUtils.intersectProtocols(set, ref));
                    if (list.isEmpty()) {
                        list.add("old");
                    }
                }
            }
            ArrayList<String> filtered = filterUnsupportedProtocols(server, list);
            if (filtered.isEmpty()) {
                continue;
            }
            for (String protocol : filtered) {
                if (allowedDeduped.contains(protocol)) {
                    filteredServers.add(server);
                    break;
                }
            }
        }
        return filteredServers;
    }

    /**
     * Removes hysteria2 when the server's transport profile does not enable it.
     */
    public static ArrayList<String> filterUnsupportedProtocols(HaloServer server, ArrayList<String> protocols) {
        ArrayList<String> filtered = new ArrayList<>(protocols);
        if (server != null
                && !TransportProfileParser.resolveHy2Profile(server).valid) {
            filtered.remove("hysteria2");
            // SX-H2/VL-H2 servers also lose the "old" fallback in this case.
            if ("SX-H2".equals(server.serverProtocol) || "VL-H2".equals(server.serverProtocol)) {
                filtered.remove("old");
            }
        }
        return filtered;
    }
    public static DefaultLabel createCountryInfo(String value, String source) {
        String countryCode = normalizeCountryCode(value);
        if (countryCode.isEmpty()) {
            return DefaultLabel.UNKNOWN;
        }
        return new DefaultLabel(countryCode, source);
    }

    public static ArrayList<String> resolveProtocols(HaloServer server) {
        List filter = VpnPropertyUtils.protocolFilter;
        ArrayList<String> ret = new ArrayList<>();
        if (server == null) {
            ret.add("old");
            return filterUnsupportedProtocols(server, ret);
        } else {
            if (!VpnUtils.isBlankString(server.serverCfDomain)) {
                HashSet<String> set = new HashSet<>();
                addSupportedProtocols(set, server);
                addHttpProtocols(set, server);
                ret.addAll(VpnUtils.sortProtocols(set));
                if (!ret.isEmpty()) {
                    return filterUnsupportedProtocols(server, ret);
                }
            }

            if ("ws".equals(server.rayNet) && VpnUtils.isBlankString(server.serverCfDomain)) {
                ret.addAll(VpnUtils.buildTransportList(server));
                if (!ret.isEmpty()) {
                    return filterUnsupportedProtocols(server, ret);
                }
            }

            HashSet<String> set = new HashSet<>();
            addSupportedProtocols(set, server);
            ret.addAll(VpnUtils.sortProtocols(set));
            if (ret.isEmpty()) {
                ret.add("old");
            }
            return filterUnsupportedProtocols(server, ret);
        }
    }

    public static String readAssetText(Context con, String fileName) {
        StringBuffer sb = new StringBuffer();
        try (InputStreamReader inputReader = new InputStreamReader(con.getResources().getAssets().open(fileName));
             BufferedReader bufReader = new BufferedReader(inputReader)) {
            String line = "";
            while ((line = bufReader.readLine()) != null)
                sb.append(line);
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
        return sb.toString();
    }

    public static String getSimCountry(Context context) {
        if (context == null) {
            return "";
        }
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null || !pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                return "";
            }
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String code = tm == null ? null : tm.getSimCountryIso();
            return normalizeCountryCode(code);
        } catch (RuntimeException ignored) {
            return "";
        }
    }


    public static FirebaseServerResult loadCachedServers() {
        FirebaseShortServerResult cachedShortResult = new FirebaseShortServerResult();
        FirebaseServerResult ikCache = new FirebaseServerResult();
        int cacheType = 0;

        if ("IR".equals(VpnManager.getInstance().currentCountry()) || "TM".equals(VpnManager.getInstance().currentCountry())) {
            final String asset0 = readAssetText(SwanApplication.appContext, "vl_cache.json");
            final String asset1 = readAssetText(SwanApplication.appContext, "key_cache.json");

            com.fenrivel.haloswan.db.model.CacheBean cacheBean = new com.fenrivel.haloswan.db.model.CacheBean();
            cacheBean.cacheValue = (String) asset0;

            cacheBean.cacheType = (String) asset1;
            cacheBean.expireTime = System.currentTimeMillis() - 1000L * 24 * 60 * 60 * 30;
            cacheBean.cacheKey = "server";
            cachedShortResult.clientKey = cacheBean.cacheType;
            cachedShortResult.shortHaloServer = JsonUtils.fromJsonList(HaloServerShort.class, cacheBean.cacheValue);
            cacheType = 2;

        } else {
            final String asset0 = readAssetText(SwanApplication.appContext, "ik_cache.json");
            final String asset1 = readAssetText(SwanApplication.appContext, "key_cache.json");

            com.fenrivel.haloswan.db.model.CacheBean cacheBean = new com.fenrivel.haloswan.db.model.CacheBean();
            cacheBean.cacheValue = (String) asset0;

            cacheBean.cacheType = (String) asset1;
            cacheBean.expireTime = System.currentTimeMillis() - 1000L * 24 * 60 * 60 * 30;
            cacheBean.cacheKey = "server";
            cachedShortResult.clientKey = cacheBean.cacheType;
            cachedShortResult.shortHaloServer = JsonUtils.fromJsonList(HaloServerShort.class, cacheBean.cacheValue);
            cacheType = 1;
        }

        ikCache.clientKey = cachedShortResult.clientKey;
        ikCache.updateTime = cachedShortResult.updateTime;
        List<HaloServer> haloServers = new ArrayList<>();
        if (cachedShortResult.shortHaloServer != null) {
            for (HaloServerShort item : cachedShortResult.shortHaloServer) {
                if (item == null) {
                    continue;
                }
                HaloServer server = item.parseServer();
                if (server == null) {
                    continue;
                }
                /**
                 * openFixCache
                 1:ik
                 2:vl
                 */
                server.openFixCache = cacheType;
                haloServers.add(server);
            }
            ikCache.haloServers = haloServers;
        }

        return ikCache;
    }

    public static void fetchFirebaseServers(final JalsaNoUiState activity) {
        com.google.common.util.concurrent.b0_2 firebaseCallable = new com.google.common.util.concurrent.b0_2(3);
        new CallableObservable(firebaseCallable, 0).subscribeOn(Schedulers.io())
                .observeOn(MainSchedulers.getMainThread())
                .subscribe(
                        new ServerResultCallback(activity, 0),
                        new ServerResultCallback(activity, 1));
    }
    public static ArrayList buildTransportList(HaloServer server) {
        ArrayList<LabeledCount> transports = new ArrayList<>();
        addEndpoint("xhttp", server.serverPathXhttp, server.serverPortXhttp, transports);
        addEndpoint("ws", server.rayPath, ("ws".equals(server.rayNet) && VpnUtils.isBlankString(server.serverCfDomain)) ? server.serverPort : server.serverPortWs > 0 ? server.serverPortWs : 0, transports);
        addEndpoint("grpc", server.serverPathGrpc, server.serverPortGrpc, transports);
        transports.sort(Comparator.comparingInt(entry -> entry.count));
        ArrayList<String> ret = new ArrayList<>();
        for (LabeledCount type : transports) {
            ret.add(type.key);
        }
        return ret;
    }
    public static String getLocaleCountry() {
        Locale loc;
        try {
            LocaleList localeList = android.content.res.Resources.getSystem().getConfiguration().getLocales();
            Object defaultLocales = LocaleList.getDefault();
            loc = localeList.get(0);
        } catch (Exception ignored) {
            loc = Locale.getDefault();
        }
        String var = loc.getCountry();
        if (TextUtils.isEmpty(var)) {
            var = "";
        }
        return var.toUpperCase();
    }

    public static String md5Hex(String key) {
        byte[] b = key.getBytes(Charset.forName("UTF-8"));
        char[] c = new char[0];
        // MD5
        char[] HEX = {
                '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            mdInst.update(b);
            byte[] md = mdInst.digest();
            int j = md.length;
            c = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                c[k++] = HEX[byte0 >>> 4 & 0xf];
                c[k++] = HEX[byte0 & 0xf];
            }
        } catch (NoSuchAlgorithmException e) {
            e.toString();
            int logLevel = ExceptionLogger.DEFAULT_LEVEL;
            return "";
        }
        return new String(c);
    }
    public static String getProcessName(Context context, int pid) {
        final boolean isMainProcess = pid == android.os.Process.myPid();
        Supplier<String> fromProcess = new ValueSupplier(0);
        Supplier<String> fromAndroidProcess = new ValueSupplier(1);
        Supplier<String> fromActivityManager = () -> {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager == null ? null : activityManager.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid) {
                        return info.processName;
                    }
                }
            }
            return null;
        };

        if (isMainProcess) {
            String processName = safeGetString(fromProcess);
            if (processName != null) {
                return processName;
            }

            processName = safeGetString(fromAndroidProcess);
            if (processName != null) {
                return processName;
            }
        }

        return safeGetString(fromActivityManager);
    }
    public static ArrayList<String> intersectProtocols(HashSet<String> set, String[] ref) {
        ArrayList<String> ret = new ArrayList<>();
        for (String s : ref) {
            if (set.contains(s)) {
                ret.add(s);
            }
        }
        return ret;
    }
    public static void readDisplayMetrics(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
    }
    public static void subscribeServers(final JalsaNoUiState activity) {
        com.google.common.util.concurrent.b0_2 serverCallable = new com.google.common.util.concurrent.b0_2(1);
        MaybeFromCallable subscription = new MaybeFromCallable(serverCallable);
        Scheduler workerScheduler = Schedulers.io();
        ObjectHelper.requireNonNull(workerScheduler, "scheduler is null");

        MaybeSubscribeOn subscribedMaybe =
                new MaybeSubscribeOn(subscription, workerScheduler);
        HandlerScheduler mainScheduler = MainSchedulers.getMainThread();
        Maybe observedMaybe =
                new MaybeObserveOn(subscribedMaybe, mainScheduler);
        ServerResultCallback callback1 = new ServerResultCallback(activity, 2);
        ServerResultCallback callback2 = new ServerResultCallback(activity, 3);
        ServerResultCallback callback3 = new ServerResultCallback(activity, 4);

        MaybeCallbackObserver<List<HaloServer>> maybeObserver = new MaybeCallbackObserver<>(callback1, callback2, callback3);

        observedMaybe.subscribe(maybeObserver);
    }
    public static String getPreferredProtocol(HaloServer server) {
        ArrayList<String> protocols = resolveProtocols(server);
        if (!protocols.isEmpty()) {
            return protocols.get(0);
        }
        return "old";
    }
    public static String getTimezoneCountry() {
        try {
            String timezoneId = TimeZone.getDefault().getID();
            if (timezoneId == null || timezoneId.isEmpty()) {
                return "";
            }

            if ("Europe/Simferopol".equals(timezoneId)) {
                return "";
            }
            if ("Asia/Yangon".equals(timezoneId) || "Asia/Rangoon".equals(timezoneId)) {
                return "MM";
            }
            if (BillingSetupCallback.regions.contains(timezoneId)) {
                return "RU";
            }

            return normalizeCountryCode(android.icu.util.TimeZone.getRegion(timezoneId));
        } catch (RuntimeException ignored) {
            return "";
        }
    }
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.toString();
            int logLevel = ExceptionLogger.DEFAULT_LEVEL;
        }
        return versionName;
    }

    public static void openAppStore(BaseActivity activity) {
        final Uri marketUri = Uri.parse("market://details?id=" + activity.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
        intent.setPackage("com.android.vending");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            try {
                activity.startActivity(intent);
                return;
            } catch (RuntimeException ignored) {
                // Try the next launch option.
            }
        }

        final Intent webIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
        webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (webIntent.resolveActivity(activity.getPackageManager()) != null) {
            try {
                activity.startActivity(webIntent);
                return;
            } catch (RuntimeException ignored) {
                // Try the next launch option.
            }
        }


        final Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (fallbackIntent.resolveActivity(activity.getPackageManager()) != null) {
            try {
                activity.startActivity(fallbackIntent);
            } catch (RuntimeException ignored) {
                return;
            }
        }
    }
}
