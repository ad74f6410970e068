/*
 * Builds one OkHttp request from this object's fields, sends it asynchronously and routes the
 * outcome to a TaskCallback listener. execute moves off the main thread, and doExecute registers
 * the request with RequestRegistry under its context, enqueues it and logs a vpn_request analytics
 * event. OkHttp later calls onFailure or onResponse on this object. The canceled and cancelledFlag
 * fields keep a request that is cancelled or already delivered from reporting again, and doExecute
 * checks them under this object's lock. retryOnFailure may run a failed GET once more against
 * fallbackUrl.
 */
package app.http.request;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.http.core.HttpMethods;
import com.fenrivel.haloswan.http.model.HttpResponseBodyKind;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import app.async.DispatchCallback;
import app.callbacks.SchedulePool;
import app.callbacks.VpnAnalytics;
import app.callbacks.VpnUtils;
import checks.ExpiryCheck;
import app.collect.Analytics;
import app.core2.TaggedHolder;
import insets.EdgeToEdgeHelper;
import app.jalsano.ErrorHandler;
import errors.ErrorDescriptor;
import app.ui.handlers.SwitchRunnable;
import app.http.hooks.RequestHook;
import app.http.hooks.RequestHooks;
import app.callback.TaskCallback;
import app.media.AppHelper;
import rx.operators.CallableObservable;
import rx.operators.MappedObservable;
import app.proxy2.CachedRecord;
import api.ApiResponse;
import app.scheduler2.MainSchedulers;
import target.ProxyTarget;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public final class RequestCall implements Callback {
    /**
     * The path argument is the absolute base URL that newCall resolves against, and baseUrl is the
     * part added to it. method starts as POST, and queryParams may be null. A null context throws
     * NullPointerException at the hashCode call.
     */
    public RequestCall(Context context, String path, String baseUrl, HashMap queryParams) {
        this.method = HttpMethods.POST;
        this.path = "";
        this.routeInfo = null;
        this.responseHandler = new TaggedHolder((Class) null);
        this.extras = new AppHelper();
        this.checkActivity = true;
        this.useHttps = false;
        this.cancelledFlag = new AtomicBoolean(false);
        this.call = null;
        this.context = context;
        this.baseUrl = baseUrl;
        this.path = path;
        this.queryParams = queryParams;
        context.hashCode();
    }

    /**
     * Synchronized so that it cannot interleave with the cancel check and the enqueue in
     * doExecute. If it runs first, doExecute sees the flags and cancels its own call. If it runs
     * after, call is already set and is cancelled here.
     */
    public final synchronized void cancel() {
        this.canceled = true;
        this.cancelledFlag.set(true);
        if (this.call != null) {
            this.call.cancel();
        }
        RequestRegistry.unregister(this);
    }

    /**
     * Off the main thread the request starts at once. On the main thread it is registered first,
     * and if the registry refuses because the context is closed, nothing is scheduled. A later
     * register call for the same request adds nothing new to its set.
     */
    public final void execute() {
        Looper mainLooper = Looper.getMainLooper();
        if (Looper.myLooper() != mainLooper) {
            doExecute();
        } else if (RequestRegistry.register(this)) {
            // Leave the main thread before issuing the request
            SwitchRunnable switchRunnable = new SwitchRunnable(this, 13);
            SchedulePool.executor.execute(switchRunnable);
        }
    }

    public final void doExecute() {
        // A request cancelled before it starts returns here, before any call is built.
        if (this.canceled || this.cancelledFlag.get()) {
            return;
        }
        // Hooks of a nonzero type need a non-null query map.
        for (Object item : RequestHooks.registered) {
            RequestHook hook = (RequestHook) item;
            int kind = hook.type;
            if (kind != 0) {
                if (this.queryParams == null) {
                    this.queryParams = new HashMap<>();
                }
            } else {
                fullUrl();
                this.method.toString();
            }
        }
        // Only GET and POST build a call. Any other method leaves call null and nothing is sent or
        // logged.
        if (this.method == HttpMethods.GET) {
            // For GET, baseUrl plus the sorted query string is resolved against path. A non-empty
            // formParams map is sent as request headers, not as a body.
            HashMap hashMap = this.formParams;
            if (hashMap == null || hashMap.size() <= 0) {
                this.call = newCall(this.baseUrl + buildQuery(this.queryParams), null, null);
            } else {
                this.call = newCall(this.baseUrl + buildQuery(this.queryParams), this.formParams, null);
            }
        } else if (this.method == HttpMethods.POST) {
            // For POST, queryParams becomes the url-encoded form body, an empty one when it is
            // null, and the URL carries no query string.
            this.call = newCall(this.baseUrl, null, this.queryParams == null ? new HashMap() : this.queryParams);
        }
        if (this.call != null) {
            synchronized (this) {
                // Checked again under the lock because cancel may have run while the call was
                // being built and seen call still null, so the call is cancelled here instead.
                if (this.canceled || this.cancelledFlag.get()) {
                    this.call.cancel();
                    RequestRegistry.unregister(this);
                    return;
                }
                // A positive timeoutMillis sets OkHttp's whole-call timeout; zero or less keeps
                // the client's default.
                if (this.timeoutMillis > 0) {
                    this.call.timeout().timeout(this.timeoutMillis, TimeUnit.MILLISECONDS);
                }
                // This start time is the base for the duration that onFailure reports to
                // Analytics.
                this.requestStartMillis = System.currentTimeMillis();
                // Registration fails when the context has been closed. The call is then cancelled
                // without unregistering, since this register call added nothing.
                boolean register = RequestRegistry.register(this);
                if (!register) {
                    this.call.cancel();
                    return;
                }
                try {
                    // OkHttp calls onFailure or onResponse on this object from its own threads. If
                    // enqueue throws, the registration is removed before the exception propagates.
                    this.call.enqueue(this);
                } catch (RuntimeException e) {
                    RequestRegistry.unregister(this);
                    throw e;
                }
            }
            // Reached only after a successful enqueue. The event carries baseUrl as request_path
            // and, when a route is known, its value and way.
            String host = com.bumptech.glide.c_2.o();
            String requestPath = this.baseUrl;
            CachedRecord cachedRecord = this.routeInfo;
            FirebaseAnalytics analytics = VpnAnalytics.analytics;
            Bundle bundle = new Bundle();
            bundle.putString("request_host", host);
            bundle.putString("request_path", requestPath);
            if (cachedRecord != null) {
                bundle.putString("request_ip", cachedRecord.value);
                bundle.putString("request_way", cachedRecord.way);
            }
            VpnAnalytics.logVpnEvent(bundle, "vpn_request");
        }
    }

    /**
     * Returns "" for a null or empty map. Otherwise it returns the pairs sorted by key through the
     * TreeMap, prefixed by "&" when path plus baseUrl already holds a "?" and by "?" if not. For
     * example, {b=2, a=1} with no "?" gives "?a=1&b=2". Keys must be Strings, and a null key
     * throws NullPointerException when the map is copied into the TreeMap.
     */
    public final String buildQuery(HashMap hashMap) {
        String substring;
        String url = this.path + File.separator + this.baseUrl;
        StringBuilder builder = new StringBuilder();
        if (hashMap == null) {
            substring = "";
        } else {
            TreeMap treeMap = new TreeMap(hashMap);
            if (treeMap.size() > 0) {
                if (url.contains("?")) {
                    builder.append("&");
                } else {
                    builder.append("?");
                }
                for (Object key : treeMap.keySet()) {
                    Object[] args = new Object[2];
                    args[0] = Uri.encode((String) key);
                    args[1] = Uri.encode(String.valueOf(treeMap.get(key)));
                    // Keys and values are URL-encoded, so "&", "=", "+" and "#" reach the server as
                    // they are.
                    builder.append(String.format("%s=%s", args));
                    builder.append("&");
                }
                // Drop the trailing separator
                substring = builder.substring(0, builder.length() - 1);
            } else {
                substring = "";
            }
        }
        return substring;
    }

    /**
     * A call of the app's OkHttp client to url, resolved against path (the host's base URL): a GET
     * that sends headers as header fields, or a POST of form as url-encoded fields when form is
     * set.
     */
    public final Call newCall(String url, Map headers, HashMap form) {
        // HttpUrl.get throws IllegalArgumentException unless path is a well-formed http or https
        // URL. resolve returns null for a url it cannot resolve, and the builder rejects that. A
        // url starting with "/" replaces path's whole path; any other url replaces only what
        // follows path's last "/".
        Request.Builder builder = new Request.Builder().url(HttpUrl.get(this.path).resolve(url));
        if (headers != null) {
            // Headers.of throws if any name or value is null or holds characters not allowed in a
            // header.
            builder.headers(Headers.of((Map<String, String>) headers));
        }
        if (form != null) {
            FormBody.Builder body = new FormBody.Builder();
            for (Object key : form.keySet()) {
                body.add((String) key, String.valueOf(form.get(key)));
            }
            // Without a form the builder keeps its default method, GET.
            builder.post(body.build());
        }
        // Every request is sent through the one client held by the SwanApplication instance.
        return SwanApplication.getInstance().httpClient.newCall(builder.build());
    }

    /**
     * Joins path and baseUrl with the platform's file separator, unlike newCall, which resolves
     * baseUrl as a URL against path.
     */
    public final String fullUrl() {
        return this.path + File.separator + this.baseUrl + buildQuery(this.queryParams);
    }

    /**
     * Fills errorMessage and errorDetail from apiResponse.error. An error class listed in the
     * current target's errorMap gets that descriptor's message, with the raw message as detail.
     * Any other error keeps its raw message, and its detail is code followed by the raw message,
     * so code "04" with message "timeout" gives "04timeout". With no error, both fields are empty.
     */
    public final void fillError(ApiResponse apiResponse, String code) {
        String errorMessage;
        String message;
        if (apiResponse.error != null) {
            ProxyTarget target = EdgeToEdgeHelper.getTarget();
            Throwable error = apiResponse.error;
            // The map is keyed by canonical class name, so only the exact class matches and its
            // subclasses do not.
            if (((HashMap) target.errorMap).get(error.getClass().getCanonicalName()) != null) {
                Context appContext = SwanApplication.appContext;
                ProxyTarget currentTarget = EdgeToEdgeHelper.getTarget();
                Throwable currentError = apiResponse.error;
                errorMessage = ((ErrorDescriptor) ((HashMap) currentTarget.errorMap).get(currentError.getClass().getCanonicalName())).message;
                message = apiResponse.error.getMessage();
            } else {
                errorMessage = apiResponse.error.getMessage();
                message = new StringBuilder().append(code).append(apiResponse.error.getMessage()).toString();
            }
        } else {
            errorMessage = "";
            message = "";
        }
        apiResponse.errorMessage = errorMessage;
        fullUrl();
        // A null raw message leaves errorMessage null above, so it is turned into "" here.
        // errorDetail gets no such step, and a null message in the second branch yields, for
        // example, "04null".
        if (apiResponse.errorMessage == null) {
            apiResponse.errorMessage = "";
        }
        apiResponse.errorDetail = message;
    }

    /**
     * Gives the handler this request's extras in its second slot. extras is set in the
     * constructor, so the new AppHelper here is only a fallback.
     */
    public final void setHandler(TaggedHolder taggedHolder) {
        this.responseHandler = taggedHolder;
        AppHelper appHelper = this.extras;
        if (appHelper == null) {
            appHelper = new AppHelper();
        }
        taggedHolder.second = appHelper;
    }

    /**
     * Runs a failed GET once more against fallbackUrl and returns true when the new attempt has
     * started. It declines when the request is cancelled or finished, was already retried, has no
     * fallback, has a fallback equal to path ignoring case, or is not a GET.
     */
    public final boolean retryOnFailure(HttpResponseBodyKind httpResponseBodyKind, Throwable error) {
        if (this.cancelledFlag.get() || this.canceled || this.retried || this.fallbackUrl == null || this.fallbackUrl.isEmpty() || this.fallbackUrl.equalsIgnoreCase(this.path) || this.method != HttpMethods.GET) {
            return false;
        }
        // SSLException is itself an IOException, so it is excluded first. Any other IOException,
        // or a body that is empty, not JSON or too large, allows the retry.
        if ((error instanceof SSLException) || !((error instanceof IOException) || httpResponseBodyKind == HttpResponseBodyKind.EMPTY || httpResponseBodyKind == HttpResponseBodyKind.NON_JSON || httpResponseBodyKind == HttpResponseBodyKind.TOO_LARGE)) {
            return false;
        }
        // Set before execute so that the retry's own failure cannot retry again. It stays set even
        // if execute throws.
        this.retried = true;
        String previousPath = this.path;
        CachedRecord cachedRecord = this.routeInfo;
        boolean previousUseHttps = this.useHttps;
        // The old registration is dropped, and execute registers the request again under the same
        // context.
        RequestRegistry.unregister(this);
        String fallback = this.fallbackUrl;
        this.path = fallback;
        this.routeInfo = null;
        this.useHttps = fallback.regionMatches(true, 0, "https://", 0, 8);
        try {
            // execute builds a new call, so late callbacks from the old call fail the httpCall !=
            // call check and are ignored.
            execute();
            return true;
        } catch (RuntimeException e) {
            // If the new attempt throws before it starts, the route and scheme go back to those of
            // the original request.
            this.path = previousPath;
            this.routeInfo = cachedRecord;
            this.useHttps = previousUseHttps;
            e.toString();
            return false;
        }
    }

    @Override
    public final void onFailure(Call httpCall, IOException error) {
        // Callbacks from a replaced call, or those arriving after cancel or after delivery, are
        // dropped.
        if (httpCall != this.call || this.canceled || this.cancelledFlag.get()) {
            return;
        }
        // An Activity context that is no longer alive gets no callback at all; the request is only
        // unregistered.
        if ((this.context instanceof Activity) && this.checkActivity && !VpnUtils.isContextAlive(this.context)) {
            RequestRegistry.unregister(this);
            return;
        }
        String scene;
        // Only these two endpoints get an analytics scene name; any other baseUrl logs a null
        // scene.
        if ("/api/device/".equals(this.baseUrl)) {
            scene = "device";
        } else {
            scene = "/api/server/short/A/".equals(this.baseUrl) ? "short_free" : null;
        }
        // attempt is 2 when the failure comes from the fallback retry. The body kind is UNKNOWN
        // because no response arrived.
        int attempt = this.retried ? 2 : 1;
        HttpResponseBodyKind kind = HttpResponseBodyKind.UNKNOWN;
        Analytics.logRequestResult(scene, attempt, Analytics.resultCode(kind, error, false), 0, System.currentTimeMillis() - this.requestStartMillis, false);
        // The compare-and-set lets only one thread deliver the final failure, and it marks the
        // request as finished so later callbacks and retries are refused. An unknown host reports
        // code "05", and any other I/O error reports "04".
        if (!retryOnFailure(kind, error) && this.cancelledFlag.compareAndSet(false, true)) {
            String code = error instanceof UnknownHostException ? "05" : "04";
            RequestRegistry.unregister(this);
            ApiResponse apiResponse = new ApiResponse();
            apiResponse.code = code;
            apiResponse.error = error;
            fillError(apiResponse, code);
            // With no listener, both tasks stay null, and only the registry and the response's
            // error fields are updated.
            ErrorNotifyTask errorNotifyTask = this.listener == null ? null : new ErrorNotifyTask(this, apiResponse, error, 0);
            SuccessNotifyTask successNotifyTask = this.listener == null ? null : new SuccessNotifyTask(this, apiResponse, 0);
            // notifyFailed runs first, then the registered hooks are walked, then notifyStarted
            // runs with the same response. Each step catches its own RuntimeException so that one
            // failing step does not stop the next.
            if (errorNotifyTask != null) {
                try {
                    errorNotifyTask.run();
                } catch (RuntimeException e) {
                    e.toString();
                }
            }
            try {
                for (Object item : RequestHooks.registered) {
                    ((RequestHook) item).getClass();
                }
            } catch (RuntimeException e) {
                e.toString();
            }
            if (successNotifyTask != null) {
                try {
                    successNotifyTask.run();
                } catch (RuntimeException e) {
                    e.toString();
                }
            }
        }
    }

    @Override
    public final void onResponse(Call httpCall, Response httpResponse) {
        // A stale or cancelled response is closed here so that its connection is released.
        if (httpCall != this.call || this.canceled || this.cancelledFlag.get()) {
            httpResponse.close();
            return;
        }
        // With no listener to receive it, the body is never read; the request is marked finished
        // and unregistered.
        if (this.listener == null) {
            this.cancelledFlag.set(true);
            RequestRegistry.unregister(this);
            httpResponse.close();
            return;
        }
        // ExpiryCheck maps the wrapped response on the subscribing thread. The last observeOn sets
        // the scheduler on which DispatchCallback or ErrorHandler is then called.
        CallableObservable callableObservable = new CallableObservable(httpResponse, 1);
        ExpiryCheck expiryCheck = new ExpiryCheck(this, 16);
        Observable observable = new MappedObservable(callableObservable, expiryCheck, 1).observeOn(Schedulers.io()).observeOn(MainSchedulers.getMainThread());
        observable.subscribe(new DispatchCallback(this, httpCall, httpResponse, 14), new ErrorHandler(this, httpCall));
    }


    public final Context context;
    /**
     * Set by cancel, by onFailure once a failure is delivered, and by onResponse when there is no
     * listener. Every entry point checks it along with canceled.
     */
    public final AtomicBoolean cancelledFlag;
    public final boolean checkActivity;
    public final String baseUrl;
    /**
     * Only GET and POST are sent, and only GET can be retried.
     */
    public HttpMethods method;
    /**
     * Set from the scheme of fallbackUrl when a retry switches path, and restored if the retry
     * fails to start.
     */
    public boolean useHttps;
    /**
     * For GET these form the sorted query string; for POST they form the form body.
     */
    public HashMap queryParams;
    public long serverId;
    /**
     * The absolute base URL that newCall resolves against; a retry replaces it with fallbackUrl.
     */
    public String path;
    /**
     * Sent as headers, and only on GET requests.
     */
    public HashMap formParams;
    public String fallbackUrl;
    public long timeoutMillis;
    /**
     * Volatile because OkHttp threads compare it with the call passed to their callbacks.
     */
    public volatile Call call;
    /**
     * Route details logged with vpn_request, cleared on retry because they belong to the old path.
     */
    public CachedRecord routeInfo;
    /**
     * Set only by cancel.
     */
    public volatile boolean canceled;
    public long requestStartMillis;
    /**
     * May be null, and then responses are discarded and failures reach no callback.
     */
    public TaskCallback listener;
    public TaggedHolder responseHandler;
    public final AppHelper extras;
    /**
     * True once a fallback retry has begun; it limits retries to one and makes analytics report
     * attempt 2.
     */
    public boolean retried;
}
