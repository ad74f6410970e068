/*
 * Turns the outcome of a server API request into servers for the fetcher, after checking that the
 * request is still allowed. A reply first saves any vip_display list from the extras to MMKV. It
 * keeps only entries marked free that parse into servers. Mode 2 then caches them in the
 * background and reports through CacheWriteCallback. Other modes bump the fetcher generation, then
 * cache and apply the list and reset failure counters. Empty lists and failed requests fall back
 * to Firebase in some modes and report failure in others.
 */
package app.teltetor;

import android.content.Context;
import android.os.Bundle;

import api.ApiResponse;

import app.auth.TagMapper;
import app.callback.TaskCallback;
import app.callbacks.BooleanResultCallback;
import app.callbacks.JsonUtils;
import app.callbacks.VpnAnalytics;
import app.callbacks.VpnUtils;
import app.config.ServerRequestTask;
import app.scheduler2.MainSchedulers;
import app.vpn.server.ServerJsonSerializer;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.tencent.mmkv.MMKV;
import com.fenrivel.haloswan.pay.access.VpnAccessGrantManager;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.ui.model.HaloServerShort;
import com.fenrivel.haloswan.ui.model.LockedVipLocation;

import app.state.GenerationHolder;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;


import org.json.JSONArray;
import org.json.JSONObject;
import org.strongswan.android.utils.SignUtils;

import rx.operators.CallableObservable;
import rx.operators.MappedObservable;

import util.CommonUtils;

public final class TelteTorCallback implements TaskCallback {
    public final ServerRequestTask fetcher;
    public final int mode;
    public final String key;
    public final ResultCallback callback;
    public final long time;
    public final VpnManager request;
    public final boolean forceRefresh;

    public TelteTorCallback(ServerRequestTask serverRequestTask, int i, String str, ResultCallback resultCallback, long j, VpnManager vpnManager, boolean z) {
        this.fetcher = serverRequestTask;
        this.mode = i;
        this.key = str;
        this.callback = resultCallback;
        this.time = j;
        this.request = vpnManager;
        this.forceRefresh = z;
    }

    @Override
    public final void notifyResult(Object obj, ApiResponse response) {
        List list = (List) obj;
        // Checked first, so a request that is no longer allowed leaves MMKV, analytics and the
        // callback untouched.
        if (!ServerRequestTask.isRequestAllowed(this.mode, this.key)) return;
        String extras;
        if (response == null) {
            extras = null;
        } else {
            extras = response.extras;
        }
        // Errors while parsing the extras are caught and ignored, so bad extras never block the
        // server list. A null result from fromJsonList is saved as an empty list, and the version
        // defaults to 0.
        if (extras != null && !extras.isEmpty()) {
            try {
                JSONObject object = new JSONObject(extras);
                JSONArray array = object.optJSONArray("vip_display");
                if (array != null) {
                    List locations = JsonUtils.fromJsonList(LockedVipLocation.class, array.toString());
                    List displayList = locations == null ? Collections.EMPTY_LIST : locations;
                    MMKV.defaultMMKV().encode("hp_vip_display_json_v1", JsonUtils.toJson(displayList));
                    MMKV.defaultMMKV().encode("hp_vip_display_version_v1", object.optInt("vip_display_ver", 0));
                }
            } catch (Exception e) {
                e.toString();
            }
        }
        List serverList = list == null ? new ArrayList<>() : list;
        ArrayList servers = new ArrayList<>();
        // Entries with an st of "free", ignoring case, are kept, and those whose parseServer
        // returns null are dropped. Entries marked free, premium and FREE give two servers if both
        // parse.
        for (HaloServerShort hss : (List<HaloServerShort>) serverList) {
            if (hss == null || !"free".equalsIgnoreCase(hss.st)) {
                continue;
            }
            HaloServer server = hss.parseServer();
            if (server != null) {
                servers.add(server);
            }
        }
        // Logged for every mode except 2, even when filtering left zero servers, with the count
        // sent as a string.
        if (this.mode != 2) {
            int size = servers.size();
            FirebaseAnalytics analytics = VpnAnalytics.analytics;
            Bundle bundle = new Bundle();
            bundle.putString("server_size", "" + size);
            VpnAnalytics.logEventWithDomain(bundle, "api_server_success");
        }
        // An empty filtered list counts as failure. Mode 2 reports an empty message; other modes
        // record the failure time and try Firebase through a mode 4 handler.
        if (servers.size() == 0) {
            if (this.mode == 2) {
                ResultCallback resultCallback = this.callback;
                if (resultCallback != null) {
                    resultCallback.onFailure2("");
                }
            } else {
                TimeUtils.markFailure(this.time, System.currentTimeMillis());
                ServerRequestTask fetcher = this.fetcher;
                VpnManager request = this.request;
                boolean forceRefresh = this.forceRefresh;
                ResultCallback resultCallback = this.callback;
                long generation = ((AtomicLong) ((GenerationHolder) fetcher.source).counter).get();
                VpnUtils.subscribeServers(new ServerResultHandler(4, generation, fetcher, resultCallback, request, forceRefresh));
            }
        } else {
            if (this.mode == 2) {
                String json = JsonUtils.toJson(servers);
                String tag = response == null ? null : response.key;
                long generation;
                // Incremented under the fetcher lock and captured, so CacheWriteCallback sets the
                // cached state only if no later request has bumped generation before the write
                // ends.
                synchronized (this.fetcher) {
                    ServerRequestTask fetcher = this.fetcher;
                    generation = fetcher.generation = 1L + fetcher.generation;
                }
                FirebaseAnalytics analytics = VpnAnalytics.analytics;
                VpnAnalytics.logEventWithDomain(new Bundle(), "vpn_api_silent_request_success");
                CacheWriteCallback cacheWriteCallback = new CacheWriteCallback(this, this.mode, this.key, this.callback, generation, tag, json, servers);
                com.unity3d.ads.core.data.repository.d_2 cacheTask = new com.unity3d.ads.core.data.repository.d_2(3, json, tag);
                // The cache task runs on an io thread and its result is observed on the main
                // thread. Success and error both reach the same CacheWriteCallback, through kinds
                // 0 and 1.
                Observable single = new CallableObservable(cacheTask, 0).subscribeOn(Schedulers.io()).observeOn(MainSchedulers.getMainThread());
                BooleanResultCallback onWritten = new BooleanResultCallback(cacheWriteCallback, 0);
                BooleanResultCallback onError = new BooleanResultCallback(cacheWriteCallback, 1);
                single.subscribe(onWritten, onError);
            } else {
                // Bumping generation here also stops any mode 2 cache write still pending from
                // setting its state, and the state it set earlier is cleared.
                synchronized (this.fetcher) {
                    ServerRequestTask fetcher = this.fetcher;
                    fetcher.generation += 1L;
                    fetcher.state = null;
                }
                TimeUtils.markSuccess(System.currentTimeMillis());
                String tag = response == null ? null : response.key;
                // The server fields' key, derived from the list's key as the cache path does.
                this.request.text = SignUtils.getDData(tag);
                String json = JsonUtils.toJson(servers);
                CommonUtils.checkNotNull(json, "item is null");
                // The JSON is mapped with a TagMapper built from the response key on an io thread.
                // Results go to the shared token cache and errors to the registry, with nothing
                // waiting on them.
                CallableObservable source = new CallableObservable(json, 1);
                TagMapper mapper = new TagMapper(tag, 1);
                Observable single = new MappedObservable(source, mapper, 0).subscribeOn(Schedulers.io());
                single.subscribe(CommonUtils.tokenCache, CommonUtils.registry);
                // Modes other than 1 always apply the list. Mode 1 applies it only when
                // requestMode is not 1, 5, 6, 7, 9 or 10, and then publishes the server list
                // serialized before this apply. With requestMode 5, neither happens and the
                // callback is not called here.
                if (this.mode != 1) {
                    VpnManager request = this.request;
                    String text = request.text;
                    request.pendingStore.applyServerListAsync(request, 1, servers, text, this.forceRefresh, true, this.callback);
                } else {
                    int requestMode = this.request.requestMode;
                    if (requestMode != 1 && requestMode != 5 && requestMode != 6 && requestMode != 7 && requestMode != 9 && requestMode != 10) {
                        VpnAccessGrantManager grantManager = VpnAccessGrantManager.INSTANCE;
                        grantManager.getClass();
                        String serverJson = ServerJsonSerializer.serialize(VpnManager.getInstance().serverList);
                        VpnManager request = this.request;
                        String text = request.text;
                        request.pendingStore.applyServerListAsync(request, 1, servers, text, this.forceRefresh, true, this.callback);
                        grantManager.publishState(serverJson);
                    }
                }
                // Reached only with a non-empty list outside mode 2, so each such success resets
                // the saved failure count in settingsPrefs and the request's retries.
                if (this.mode != 2 && servers.size() > 0) {
                    this.request.context.getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE).edit().putInt("settings_api_fail_count", 0).apply();
                    this.request.retries = 0;
                }
            }
        }
    }

    @Override
    public final void notifyStarted(ApiResponse response) {
    }

    @Override
    public final void notifyFailed(ApiResponse response, Throwable th) {
        int i = this.mode;
        String str = this.key;
        if (ServerRequestTask.isRequestAllowed(i, str)) {
            // Mode 2 requests record no failure time and log no failure event.
            if (i != 2) {
                TimeUtils.markFailure(this.time, System.currentTimeMillis());
            }
            ResultCallback resultCallback = this.callback;
            // Mode 0 falls back to Firebase through a mode 1 handler. Mode 1 reports nothing to
            // its callback, and any other mode reports an empty failure message.
            if (i == 0) {
                ServerRequestTask serverRequestTask = this.fetcher;
                long generation = ((AtomicLong) ((GenerationHolder) serverRequestTask.source).counter).get();
                VpnUtils.subscribeServers(new ServerResultHandler(1, generation, serverRequestTask, resultCallback, this.request, this.forceRefresh));
            } else if (i != 1 && resultCallback != null) {
                resultCallback.onFailure2("");
            }
            if (i != 2) {
                String msg = response.message;
                FirebaseAnalytics analytics = VpnAnalytics.analytics;
                Bundle bundle = new Bundle();
                bundle.putString("msg", msg);
                VpnAnalytics.logEventWithDomain(bundle, "api_server_fail");
            }
        }
    }
}
