/*
 * Coordinates server-list fetching for a VPN client, handles an entitlement HTTP response and
 * completes a native sign-in result, with each instance serving one role. In the coordinator role,
 * startRequest either subscribes to cached settings data or adds a FetchParams to a shared
 * BatchQueue, and only the caller that finds the queue open starts the device request. If that
 * request cannot start, the queued entries are drained, filtered by isRequestAllowed and failed.
 * Server results pass through applyServerListAsync into applyServerList, which rebuilds the
 * VpnManager state and bumps the GenerationHolder counter, so deliveries captured earlier can
 * detect through isCurrentGeneration that they are superseded. The OkHttp callbacks store
 * entitlements only while the session check passes, and onSuccess turns an AuthResult into a saved
 * AuthTransaction under a lock, or cancels it and posts a failure.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.fenrivel.haloswan.auth.nativeflow.JalsaNoCapability;
import com.fenrivel.haloswan.auth.nativeflow.JalsaNoError;
import com.fenrivel.haloswan.pay.access.VpnAccessGrantManager;
import com.fenrivel.haloswan.ui.auth.AuthResultCallback;
import com.fenrivel.haloswan.ui.model.FirebaseServerResult;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.ui.model.HaloServerTitle;
import com.fenrivel.haloswan.vpn.observability.VpnConnectionObservability;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.strongswan.android.utils.SignUtils;

import app.adapters.DispatchHolder;
import app.auth.AuthManager;
import app.auth.JsonCallback;
import app.auth.nativeflow.JalsaNoUtils;
import app.authflow.AuthInfo;
import app.authflow.AuthResult;
import app.authflow.AuthTransaction;
import app.authflow.ResultListener;
import app.base2.ExceptionLogger;
import app.billing.BatchQueue;
import app.callbacks.VpnAnalytics;
import app.callbacks.VpnUtils;
import app.compare.ItemComparator;
import app.device.DeviceCallback;
import org.greenrobot.eventbus.EventBus;
import app.factory.HaloUtils;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;
import io.reactivex.schedulers.Schedulers;
import app.ixsatec.OperationMarker;
import rx.operators.CallableObservable;
import app.result.ErrorCallback;
import app.result.ResultHolder;
import app.scheduler2.MainSchedulers;
import app.server.ServerListHelper;
import app.teltetor.FetchParams;
import app.teltetor.ResultCallback;
import app.teltetor.RetryingCallback;
import app.teltetor.TelteTorCallback;
import app.teltetor.ServerListHandler;
import app.teltetor.ServerResultHandler;
import app.teltetor.TimeUtils;
import app.teltetor.VpnManager;
import app.session.SessionInfo;
import app.state.GenerationHolder;
import app.telemetry.ServerSummary;
import app.telemetry.Telemetry;
import app.vpn.server.ServerLists;
import nativeflow.RevokeCallback;
import pay.model.EntitlementsChanged;

/**
 * Each instance plays one role, fixed by its constructor and recorded in kind, and the generic
 * fields source, target, state and generation are cast to different types in each role. In
 * onResponse and onFailure, kind 1 takes the JSON branch. (The metric branch of the other kinds,
 * Firebase Performance's OkHttp callback, and the Play services measurement kind 0 stand in
 * leftout/app/config/ServerRequestTask.java.)
 */
public final class ServerRequestTask implements Callback, ResultListener {

    /**
     * Constructors set 4 for the ResultHolder form, 3 for the no-argument form and 5 for the
     * summary form; the general constructor takes any value.
     */
    public final int kind;
    /**
     * Cast per role: GenerationHolder for the coordinator, AuthManager in the entitlement branch,
     * app.authflow.AuthManager in onSuccess and onError, and SessionInfo or ServerSummary in the
     * other constructors.
     */
    public final Object source;
    /**
     * A BatchQueue for the coordinator, whose monitor guards items and closed; a session id String
     * in the entitlement branch; an AuthResultCallback in the sign-in callbacks; otherwise a
     * ResultHolder or an OperationMarker.
     */
    public Object target;
    /**
     * An AtomicBoolean once-flag for tryRunOnce, a JsonCallback in the entitlement branch, an
     * AuthInfo whose type, detail and message are copied into the transaction in onSuccess, or a
     * VpnConnectionObservability in kind 5.
     */
    public Object state;
    /**
     * Token compared against a shared counter: ServerListHelper.nextId in isCurrent, and the
     * manager's pendingId and generation holder in the sign-in callbacks. The no-argument
     * constructor leaves it 0.
     */
    public long generation;

    /**
     * Keeps the queued requests that are still allowed to run.
     */
    public static ArrayList filterAllowed(ArrayList items) {
        // Builds a new list and only reads the input, so order is preserved; an empty input gives
        // an empty result.
        ArrayList allowed = new ArrayList();
        int i = 0;
        int size = items.size();
        while (i < size) {
            FetchParams pending = (FetchParams) items.get(i);
            if (isRequestAllowed(pending.mode, pending.token))
                allowed.add(pending);
            i++;
        }
        return allowed;
    }

    // Silent requests (mode 2) only run while their token is still the current one.
    public static boolean isRequestAllowed(int mode, String flag) {
        // A null token is rejected outright, and every mode other than 2 passes whatever flag
        // holds.
        if (mode == 2) {
            return flag != null && flag.equals(Telemetry.TELEMETRY.getCurrentConnectionId());
        }
        return true;
    }

    /**
     * Records timing once, for the first entry that is not silent. An empty list, or one where
     * every entry is mode 2, records nothing. Example: modes [2, 0, 1] call markRequest once, at
     * index 1, and stop.
     */
    public static void recordRequestTime(ArrayList items, long ts) {
        int i = 0;
        int size = items.size();
        while (i < size) {
            FetchParams pending = (FetchParams) items.get(i);
            if (pending.mode != 2) {
                // markRequest receives the batch's start time together with the current time.
                TimeUtils.markRequest(ts, System.currentTimeMillis());
                return;
            }
            i++;
        }
    }

    /**
     * Compares the coordinator counter with the generation captured when an async step began.
     * Because applyServerList increments that counter, any list applied since then makes the
     * capture stale. A stale caller's callback gets the list already applied, if there is one, or
     * else the superseded reason, and false tells the caller to drop its own data.
     */
    public boolean isCurrentGeneration(VpnManager request, long gen, ResultCallback cb) {
        if (((AtomicLong) ((GenerationHolder) this.source).counter).get() != gen) {
            // A null cb means the caller only wants the verdict.
            if (cb != null) {
                ArrayList cached = request.serverList;
                if (cached != null && !cached.isEmpty()) {
                    cb.onSuccess(request.serverList);
                } else {
                    cb.onFailure2("server_list_superseded");
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Runs r at most once per instance, and only while this instance's generation equals
     * ServerListHelper.nextId. Returns true only when the session is already finished, in which
     * case r is not run; every other path, including a run of r, returns false.
     */
    public boolean tryRunOnce(Runnable r) {
        AtomicBoolean done = (AtomicBoolean) this.state;
        if (!isCurrent() || done.get()) return false;
        if (((SessionInfo) ((ResultHolder) this.target).session).isFinished()) return true;
        // compareAndSet makes the claim atomic, so two threads that both passed the get check
        // cannot both run r.
        if (!done.compareAndSet(false, true)) return false;
        r.run();
        return false;
    }

    /**
     * Rebuilds the manager's server list and groups. full decrypts each server's fields with
     * device before its protocols are resolved. finish makes an empty result a failure and
     * notifies the access grant manager. Returns true only if at least one server survived.
     */
    public boolean applyServerList(VpnManager request, int type, List servers, String device, boolean full, ResultCallback cb, boolean track, boolean finish) {
        long now = System.currentTimeMillis();
        ArrayList filtered = new ArrayList();
        LinkedHashMap<String, HaloServerTitle> grouped = new LinkedHashMap<String, HaloServerTitle>();
        ArrayList valid = new ArrayList();
        if (servers != null) {
            Iterator iter = servers.iterator();
            while (iter.hasNext()) {
                HaloServer item = (HaloServer) iter.next();
                if (item != null) {
                    valid.add(item);
                }
            }
        }
        // Sorting before grouping fixes the order of servers inside each bucket and the order in
        // which new groups enter the LinkedHashMap.
        Collections.sort(valid, new ItemComparator(16));
        // The smart entry is inserted first so it leads the map order. Every group key below
        // contains "-", so the loop never adds servers to this entry and its lists stay empty.
        HaloServerTitle smart = new HaloServerTitle();
        smart.connectType = 0;
        smart.haloServers = new ArrayList<>();
        smart.usefulHaloServers = new ArrayList<>();
        grouped.put("smart", smart);

        Iterator iter2 = valid.iterator();
        while (iter2.hasNext()) {
            HaloServer srv = (HaloServer) iter2.next();
            if (srv == null) continue;
            if (full) {
                // device is the key the callers obtain from SignUtils.getDData on the result's
                // clientKey.
                VpnManager.decryptServerFields(srv, device);
            }
            ArrayList proto = VpnUtils.resolveProtocols(srv);
            // When no protocol resolves, the server's preferred protocol is tried on its own, so
            // the server still has one candidate to filter.
            if (proto.isEmpty()) {
                ArrayList fallback = new ArrayList();
                fallback.add(VpnUtils.getPreferredProtocol(srv));
                proto = fallback;
            }
            ArrayList supported = VpnUtils.filterUnsupportedProtocols(srv, proto);
            // A server left with no supported protocol is dropped from filtered and from every
            // group.
            if (supported.isEmpty()) continue;
            srv.supportedProtocolQueue = supported;
            // Each rebuilt server starts at the first entry of its supported protocol queue.
            srv.currentProtocolIndex = 0;
            filtered.add(srv);
            // Servers that share a city and a type share one title. For example, two servers in
            // city X of type 1 both land under key "X-1", a title created by HaloServerTitle.of
            // from the first of them.
            String key = srv.serverCity + "-" + srv.serverType;
            HaloServerTitle group = grouped.get(key);
            if (group == null) {
                group = HaloServerTitle.of(srv);
                grouped.put(key, group);
            }
            List<HaloServer> bucket = group.haloServers;
            // If the group has no list, the server stays in filtered but is not listed under its
            // group.
            if (bucket != null) {
                bucket.add(srv);
            }
        }

        // An empty result aborts only when finish is set. Otherwise the empty list is still
        // applied below, and the method returns false.
        if (filtered.isEmpty() && finish) {
            if (cb != null) cb.onFailure2("no_usable_free_servers");
            return false;
        }

        // Replaces the manager's maps, list, step type and check time, and resets its counter,
        // set, flag and ad cache. The counter increment that follows invalidates every generation
        // captured before it.
        request.titleMap.clear();
        request.titleMap.putAll(grouped);
        request.serverList = new ArrayList(filtered);
        request.connectStep = type;
        // lastCheckMs supplies the elapsed time that fetchServerList adds to connectStartMs when
        // it signs a request.
        request.lastCheckMs = now;
        request.connState.count = 0;
        request.otherSet.clear();
        request.flagOn.set(true);
        request.cachedVpnAd = null;
        ((AtomicLong) ((GenerationHolder) this.source).counter).incrementAndGet();

        if (finish) {
            VpnAccessGrantManager.INSTANCE.onServerListUpdated(filtered, type, now);
        }
        if (cb != null) {
            cb.onSuccess(filtered);
        }
        if (track) {
            Bundle b = new Bundle();
            VpnAnalytics.logEventWithDomain(b, "api_data_finish");
        }
        return !filtered.isEmpty();
    }

    /**
     * Settles each drained request. A mode 0 entry goes to handleApiFailure when pick is set, and
     * otherwise falls back to the cached settings stream through a type 1 ServerResultHandler. A
     * mode 1 entry gets no callback here, and any other mode gets an empty failure. A
     * RuntimeException from one entry is caught, so the rest are still settled.
     */
    public void failPendingRequests(ArrayList items, boolean pick) {
        int i = 0;
        int size = items.size();
        while (i < size) {
            FetchParams pending = (FetchParams) items.get(i);
            try {
                int mode = pending.mode;
                VpnManager request = pending.request;
                ResultCallback cb = pending.callback;
                if (mode == 0) {
                    if (pick) {
                        handleApiFailure(request, mode, cb);
                    } else {
                        boolean full = pending.refresh;
                        // The captured generation lets the handler detect a list applied while it
                        // waited.
                        long gen = ((AtomicLong) ((GenerationHolder) this.source).counter).get();
                        VpnUtils.subscribeServers(new ServerResultHandler(1, gen, this, cb, request, full));
                    }
                } else if (mode != 1) {
                    if (cb != null) cb.onFailure2("");
                }
            } catch (RuntimeException ex) {
                String msg = "device waiter failure callback failed: "
                        + ex.getClass().getSimpleName();
            }
            i++;
        }
    }

    /**
     * For mode 0, the retry count is raised on the manager, saved to settingsPrefs, and a type 5
     * request is started with setting true. That call returns before the queue code, so this retry
     * never re-enters the batch. Other modes fail with an empty reason.
     */
    public void handleApiFailure(VpnManager request, int mode, ResultCallback cb) {
        String msg = "handleApiFail requestType:" + VpnManager.requestTypeName(mode);
        if (mode == 0) {
            SharedPreferences prefs = request.context.getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE);
            request.retries++;
            prefs.edit().putInt("settings_api_fail_count", request.retries).apply();
            startRequest(request, 5, mode, true, false, cb);
            return;
        }
        if (cb != null) cb.onFailure2("");
    }

    public void handleSettingsResult(VpnManager request, FirebaseServerResult fbResult, boolean silent, boolean refresh, ResultCallback cb) {
        // Decodes the device key used to decrypt server fields when refresh requests a full apply.
        String decrypted = SignUtils.getDData(fbResult.clientKey);
        fbResult.haloServers.size();
        // An apiSavedAtMs of 0 gives type 3, and any positive value gives type 4.
        int type = fbResult.apiSavedAtMs > 0L ? 4 : 3;
        // The callback is wrapped in a RetryingCallback that also receives the type, silent and
        // refresh.
        applyServerListAsync(
            request,
            type,
            ServerLists.filterFreeServers(fbResult.haloServers),
            decrypted,
            refresh,
            true,
            new RetryingCallback(this, cb, type, request, silent, refresh));
    }

    /**
     * Works like handleSettingsResult, but passes silent as the full flag and hands cb through
     * without a retry wrapper.
     */
    public void handleServerResult(VpnManager request, FirebaseServerResult fbResult, boolean silent, ResultCallback cb) {
        String decrypted = SignUtils.getDData(fbResult.clientKey);
        fbResult.haloServers.size();
        int type = fbResult.apiSavedAtMs > 0L ? 4 : 3;
        applyServerListAsync(request, type, fbResult.haloServers, decrypted, silent, true, cb);
    }

    /**
     * Only the call that moves pendingId from this generation to 0 retires the generation. The
     * failure is posted in every case.
     */
    @Override
    public void onError(DispatchHolder result) {
        app.authflow.AuthManager task = (app.authflow.AuthManager) this.source;
        // Setting the slot to 0 also makes a later onSuccess for this generation see itself as
        // stale.
        if (task.pendingId.compareAndSet(this.generation, 0L)) {
            AuthManager.getInstance().bumpGeneration(this.generation);
        }
        task.postFailure((AuthResultCallback) this.target, result);
    }

    /**
     * With async, the CallableObservable is subscribed on the io scheduler and observed on the
     * main thread. ServerListHandler and ErrorCallback both receive the generation captured before
     * subscribing. Without async, the list is applied on the calling thread; the full flag passed
     * on is async, which is false there, so no fields are decrypted on that path.
     */
    public void applyServerListAsync(VpnManager request, int type, List remote, String device, boolean full, boolean async, ResultCallback cb) {
        if (async) {
            long gen = ((AtomicLong) ((GenerationHolder) this.source).counter).get();
            new CallableObservable(
                    new com.unity3d.ads.core.data.repository.d_2(7, ServerLists.filterFreeServers(remote), device),
                    0)
                    .subscribeOn(Schedulers.io())
                    .observeOn(MainSchedulers.getMainThread())
                .subscribe(
                    new ServerListHandler(type, gen, this, cb, request, full),
                    new ErrorCallback(this, gen, cb));
        } else {
            try {
                applyServerList(request, type, ServerLists.filterFreeServers(remote), device, async, cb, true, true);
            } catch (RuntimeException ex) {
                ExceptionLogger.logException(ex);
                // A failure to apply is reported as server_list_apply_failed instead of
                // propagating.
                if (cb != null) cb.onFailure2("server_list_apply_failed");
            }
        }
    }

    /**
     * Calls the short server-list endpoint with a signature over a derived time. TelteTorCallback
     * receives the response along with the mode, token, callback and start time. type serves as
     * the mode for isRequestAllowed, so a silent request for an old connection returns without
     * calling cb.
     */
    public void fetchServerList(VpnManager request, int type, boolean full, ResultCallback cb, String flag) {
        if (!isRequestAllowed(type, flag)) return;
        ArrayList current = request.serverList;
        if (current != null) {
            current.size();
        }
        // Only non-silent fetches are logged as server requests.
        if (type != 2) {
            Bundle b = new Bundle();
            VpnAnalytics.logEventWithDomain(b, "api_server_request");
        }
        String msg = "getServerList requestType:" + VpnManager.requestTypeName(type);
        long startedAt = System.currentTimeMillis();
        Context ctx = request.context;
        String text = request.text;
        long elapsed = System.currentTimeMillis() - request.lastCheckMs;
        // The signed time is connectStartMs plus the ms since lastCheckMs. With 1000000 and a
        // sync 5000 ms ago, the signed value is "1005000".
        HaloUtils.requestServerShort(
            ctx,
            text,
            SignUtils.getSign("" + (request.connectStartMs + elapsed)),
            "/api/server/short/A/",
            null,
            new TelteTorCallback(this, type, flag, cb, startedAt, request, full));
    }

    /**
     * With setting, the method subscribes to cached server data through a type 0
     * ServerResultHandler and returns without touching the queue. Otherwise the request joins the
     * BatchQueue. A silent request made while connectStartMs is already set skips the queue and
     * fetches directly.
     */
    public void startRequest(VpnManager request, int type, int mode, boolean setting, boolean refresh, ResultCallback cb) {
        Bundle b = new Bundle();
        VpnAnalytics.logEventWithDomain(b, "api_first_request");
        if (setting) {
            ArrayList current = request.serverList;
            if (current != null) {
                current.size();
            }
            String msg = "getDnsData requestType:" + VpnManager.requestTypeName(mode);
            long gen = ((AtomicLong) ((GenerationHolder) this.source).counter).get();
            VpnUtils.subscribeServers(new ServerResultHandler(0, gen, this, cb, request, refresh));
            return;
        }

        FetchParams pending = new FetchParams(request, type, mode, refresh, cb);
        // Checking the token before queueing drops a stale silent request without any callback.
        if (!isRequestAllowed(mode, pending.token)) return;

        boolean alreadyInflight;
        boolean shouldStart;
        // The queue monitor guards both items and closed, so at most one caller per open period
        // gets shouldStart.
        synchronized ((BatchQueue) this.target) {
            alreadyInflight = request.connectStartMs != 0L && mode == 2;
            shouldStart = false;
            if (!alreadyInflight) {
                synchronized ((BatchQueue) this.target) {
                    ((BatchQueue) this.target).items.add(pending);
                    if (!((BatchQueue) this.target).closed) {
                        ((BatchQueue) this.target).closed = true;
                        shouldStart = true;
                    }
                }
            }
        }

        // Silent requests are logged on both the direct and the queued path.
        if (mode == 2) {
            VpnAnalytics.logEventWithDomain(new Bundle(), "vpn_api_silent_request");
        }
        if (alreadyInflight) {
            if (mode != 2) {
                VpnAnalytics.logEventWithDomain(new Bundle(), "api_device_success");
            }
            fetchServerList(request, mode, refresh, cb, pending.token);
            return;
        }
        // Another caller's device request is already running; this entry stays queued for whoever
        // drains the queue.
        if (!shouldStart) {
            BatchQueue queue = (BatchQueue) this.target;
            synchronized (queue) {
                queue.items.size();
            }
            return;
        }
        if (mode != 2) {
            VpnAnalytics.logEventWithDomain(new Bundle(), "api_device_request");
        }
        String msg = "getDevice requestType:" + VpnManager.requestTypeName(mode);
        // settled is handed to DeviceCallback and is also claimed by compareAndSet below, so the
        // catch path drains the queue only if it wins that claim.
        AtomicBoolean settled = new AtomicBoolean(false);
        long requestStartMs = System.currentTimeMillis();
        try {
            HaloUtils.requestDeviceInfo(
                request.context,
                new DeviceCallback(this, settled, requestStartMs, mode, request));
        } catch (RuntimeException ex) {
            if (settled.compareAndSet(false, true)) {
                // Draining empties the queue. The entries are then filtered, timed from the first
                // non-silent one and failed with pick false, so mode 0 entries fall back to the
                // settings stream.
                ArrayList orphaned = filterAllowed(((BatchQueue) this.target).drain());
                recordRequestTime(orphaned, requestStartMs);
                failPendingRequests(orphaned, false);
                if (mode != 2) {
                    Bundle failure = new Bundle();
                    failure.putString("msg", "device_request_start_failed");
                    VpnAnalytics.logEventWithDomain(failure, "api_device_fail");
                }
            }
            String msg2 = "getDevice start failed: "
                    + ex.getClass().getSimpleName();
        }
    }

    /**
     * Only the kind 4 constructor increments nextId, so creating a newer runner turns this check
     * false for every older one.
     */
    public boolean isCurrent() {
        return this.generation == ServerListHelper.nextId.get();
    }

    /**
     * Kind 1 reports a null body.
     */
    @Override
    public void onFailure(Call call, IOException exception) {
        // Kinds other than 1 do nothing on failure.
        switch (kind) {
            case 1:
                exception.getMessage();
                JsonCallback cb = (JsonCallback) this.state;
                if (cb != null) {
                    cb.onResponse(null);
                }
                return;
        }
    }

    /**
     * For kind 1, reads the entitlements object from a successful response that is not a 401. The
     * object is stored on the AuthManager only if the locked session check for this generation and
     * session id passes. After the response is closed, EntitlementsChanged is posted if the value
     * changed. The callback then gets the body, or null when the session check fails or reading or
     * parsing throws.
     */
    @Override
    public void onResponse(Call call, Response response) {
        try {
            switch (kind) {
                case 1:
                    JSONObject body = null;
                    boolean changed = false;
                    // try-with-resources closes the response on every path, including failed
                    // parsing.
                    try (Response closing = response) {
                        if (response.code() != 401 && response.isSuccessful()) {
                            ResponseBody responseBody = response.body();
                            if (responseBody != null) {
                                String raw = responseBody.string();
                                body = new JSONObject(raw);
                                JSONObject ents = body.optJSONObject("entitlements");
                                if (ents != null) {
                                    // Done under the AuthManager's monitor, so the check and the
                                    // swap of entitlements happen together.
                                    synchronized ((AuthManager) this.source) {
                                        if (!((AuthManager) this.source).isSessionValidLocked(this.generation, (String) this.target)) {
                                            body = null;
                                        } else {
                                            JSONObject prev = ((AuthManager) this.source).entitlements;
                                            ((AuthManager) this.source).entitlements = ents;
                                            // Values are compared by serialized text, so fetching
                                            // identical entitlements twice leaves changed false,
                                            // while a first value sets it true.
                                            changed = prev == null || !prev.toString().equals(ents.toString());
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                    // Validity is checked again outside the lock, so a session that ended after
                    // the swap gets neither the event nor a body.
                    if (changed && ((AuthManager) this.source).isSessionValid(this.generation, (String) this.target)) {
                        EventBus.getDefault().post(new EntitlementsChanged());
                    }
                    if (!((AuthManager) this.source).isSessionValid(this.generation, (String) this.target)) {
                        body = null;
                    }
                    JsonCallback cb = (JsonCallback) this.state;
                    if (cb != null) {
                        cb.onResponse(body);
                    }
                    return;
            }
        } catch (Throwable thrown) {
            // Any Throwable, checked or not, propagates unchanged to the caller.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Turns a sign-in result into a pending AuthTransaction for this generation. Staleness is
     * checked before any work and again under the manager lock. A stale result is cancelled and
     * reported as STALE_GENERATION without retiring the generation. A rejection or a failed save
     * retires it.
     */
    @Override
    public void onSuccess(Object payload) {
        AuthResult result = (AuthResult) payload;
        if (((app.authflow.AuthManager) this.source).pendingId.get() != this.generation || !AuthManager.getInstance().generationHolder.isValid(this.generation)) {
            ((app.authflow.AuthManager) this.source).config.cancel(result.transactionId, result.challengeToken, new RevokeCallback());
            ((app.authflow.AuthManager) this.source).postFailure((AuthResultCallback) this.target, DispatchHolder.forError(JalsaNoError.Code.STALE_GENERATION));
            return;
        }
        String modeText = result.modeText;
        int flag = result.flag;
        JalsaNoCapability.Mode mode = JalsaNoCapability.Mode.DISABLED;
        // The text is trimmed and upper-cased with Locale.US before valueOf, so " enabled " parses
        // as ENABLED; null or unknown text keeps DISABLED.
        if (modeText != null) {
            try {
                mode = JalsaNoCapability.Mode.valueOf(modeText.trim().toUpperCase(Locale.US));
            } catch (IllegalArgumentException ignored) {
            }
        }

        // Only flag 1 together with mode ENABLED continues. Anything else clears the pending id,
        // retires the generation, cancels, and reports AUTH_INVALID.
        if (flag != 1 || mode != JalsaNoCapability.Mode.ENABLED) {
            ((app.authflow.AuthManager) this.source).pendingId.compareAndSet(this.generation, 0L);
            AuthManager.getInstance().bumpGeneration(this.generation);
            ((app.authflow.AuthManager) this.source).config.cancel(result.transactionId, result.challengeToken, new RevokeCallback());
            ((app.authflow.AuthManager) this.source).postFailure((AuthResultCallback) this.target, DispatchHolder.forError(JalsaNoError.Code.AUTH_INVALID));
            return;
        }

        // Example: an expiresIn of 0 becomes 600 s, so expiresAt is now plus 600000 ms; 1200 is
        // cut to 900, giving now plus 900000 ms.
        long requestedExpiry = result.expiresIn;
        if (requestedExpiry <= 0L) {
            requestedExpiry = 600L;
        }
        // the lifetime is capped at 900 seconds
        long clientAddSeconds = Math.min(requestedExpiry, 900L);
        long nowMs = System.currentTimeMillis();
        long expiresAt = nowMs + clientAddSeconds * 1000L;
        String redirectUrl = result.redirectUrl;
        // True only if the URL holds a non-whitespace code point. The loop walks by code point, so
        // surrogate pairs are read whole; null, empty or blank text gives false.
        boolean hasRedirectUrl = false;
        if (redirectUrl != null) {
            int length = redirectUrl.length();
            int codePoint;
            for (int i = 0; i < length; i += Character.charCount(codePoint)) {
                codePoint = redirectUrl.codePointAt(i);
                if (!Character.isWhitespace(codePoint)) {
                    hasRedirectUrl = true;
                    break;
                }
            }
        }
        // Copies type, detail and message from the AuthInfo state and adds a fresh random UUID
        // string.
        AuthTransaction freshTransaction = new AuthTransaction(result.transactionId, result.challengeToken, expiresAt, result.status, ((AuthInfo) this.state).type, ((AuthInfo) this.state).detail, ((AuthInfo) this.state).message, this.generation, redirectUrl, hasRedirectUrl, result.verified, null, UUID.randomUUID().toString(), false, null);

        // Re-check under the lock so a stale completion cannot overwrite a newer transaction.
        boolean stale;
        boolean persisted;
        synchronized (((app.authflow.AuthManager) this.source).lock) {
            stale = ((app.authflow.AuthManager) this.source).pendingId.get() != this.generation || !AuthManager.getInstance().generationHolder.isValid(this.generation);
            if (!stale) {
                ((app.authflow.AuthManager) this.source).transaction = freshTransaction;
                Context context = ((app.authflow.AuthManager) this.source).context;
                persisted = JalsaNoUtils.savePendingAuth(context, freshTransaction);
                // When saving fails, the in-memory transaction is undone and the pending slot is
                // cleared, so no transaction is kept in memory without being saved.
                if (!persisted) {
                    ((app.authflow.AuthManager) this.source).transaction = null;
                    ((app.authflow.AuthManager) this.source).pendingId.compareAndSet(this.generation, 0L);
                }
            } else {
                persisted = false;
            }
        }
        // cancel and the failure callbacks run only after the lock is released.
        if (stale) {
            ((app.authflow.AuthManager) this.source).config.cancel(result.transactionId, result.challengeToken, new RevokeCallback());
            ((app.authflow.AuthManager) this.source).postFailure((AuthResultCallback) this.target, DispatchHolder.forError(JalsaNoError.Code.STALE_GENERATION));
        } else if (!persisted) {
            AuthManager.getInstance().bumpGeneration(this.generation);
            ((app.authflow.AuthManager) this.source).config.cancel(result.transactionId, result.challengeToken, new RevokeCallback());
            ((app.authflow.AuthManager) this.source).postFailure((AuthResultCallback) this.target, DispatchHolder.forError(JalsaNoError.Code.TRANSIENT));
        } else {
            // Success path: the saved transaction is handed to dispatch along with the callback.
            app.authflow.AuthManager.dispatch((app.authflow.AuthManager) this.source, (AuthResultCallback) this.target, freshTransaction);
        }
    }

    /**
     * General form: the caller picks kind and supplies each field, and each object must match the
     * casts that role's methods perform.
     */
    public ServerRequestTask(Object source, long generation, Object target, Object state, int kind) {
        this.kind = kind;
        this.source = source;
        this.generation = generation;
        this.target = target;
        this.state = state;
    }

    /**
     * Each new runner increments ServerListHelper.nextId and takes the new value, so older runners
     * stop being current; its once-flag starts false.
     */
    public ServerRequestTask(ResultHolder holder, SessionInfo entry) {
        this.kind = 4;
        this.state = new AtomicBoolean();
        this.generation = ServerListHelper.nextId.incrementAndGet();
        this.target = holder;
        this.source = entry;
    }

    /**
     * Coordinator role with a new BatchQueue and GenerationHolder; generation stays 0 and state
     * stays null.
     */
    public ServerRequestTask() {
        this.kind = 3;
        this.target = new BatchQueue(1);
        this.source = new GenerationHolder(7);
    }

    /**
     * Kind 5 role: holds the summary, the marker store and the observability object with the
     * caller's generation.
     */
    public ServerRequestTask(OperationMarker store, VpnConnectionObservability prefs, long generation, ServerSummary summary) {
        this.kind = 5;
        this.target = store;
        this.state = prefs;
        this.generation = generation;
        this.source = summary;
    }

    // Passes checked exceptions from the delegate on without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The declared return type lets callers write throw rethrowUnchecked(...), but the method
        // itself always throws.
        throw (T) thrown;
    }
}
