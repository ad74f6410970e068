/*
 * Runs one of two unrelated jobs on a handler. The constructor decides the job and fills six
 * untyped slots that run casts back according to id. The checkout job delivers product details
 * only when the client, generation and session identity are unchanged. The remote job handles only
 * the current attempt of an unfinished request. It requires a JSON body whose "data" holds a known
 * configuration key, a server object that survives a JSON round trip, an http(s) request URL and a
 * normalizable server list. An accepted response completes the request once and notifies its
 * listener; every other response is logged and ends with remoteRequest.finish().
 */
package app.billing;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import api.ApiResponse;
import app.billing2.HomeOfferSpec;
import app.billing2.Identity;
import app.billing2.ItemList;
import app.ixsatec.OperationMarker;
import app.fetch.FetchContext;
import app.remote2.NetworkHostResolver;
import app.remote2.RemoteConfigKeys;
import app.remote2.RemoteRequest;
import app.remote2.RemoteServerListener;
import app.collect.Analytics;
import app.dispatch3.SwitchRunnable;
import app.callbacks.JsonUtils;
import app.callbacks.VpnAnalytics;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.fenrivel.haloswan.pay.PayManager;
import com.fenrivel.haloswan.ui.model.HaloServerRemote;

import java.net.URI;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Response;

import org.json.JSONObject;

// id 0 delivers queried product details; otherwise a remote server response is validated.
public final class ProductQueryTask implements Runnable
{
    /**
     * Slot use by id. For 0 the slots hold CheckoutTask, BillingClient, HomeOfferSpec, client
     * generation, BillingResult and QueryProductDetailsResult. For 1 they hold FetchContext,
     * HaloServerRemote, ApiResponse, attempt number, request URL and OperationMarker.
     */
    public final Object owner;
    public final Object subject;
    public final Object payload;
    public final int generation;
    public final Object status;
    public final Object extra;
    public final int id;

    /**
     * Builds the remote-response job; id 1 selects the second branch of run.
     */
    public ProductQueryTask(final FetchContext fetchContext, final HaloServerRemote haloServerRemote, final ApiResponse apiResponse, final int generation, final String requestUrl, final OperationMarker operationMarker) {
        this.id = 1;
        this.owner = fetchContext;
        this.subject = haloServerRemote;
        this.payload = apiResponse;
        this.generation = generation;
        this.status = requestUrl;
        this.extra = operationMarker;
    }

    @Override
    public final void run() {
        if (this.id == 0) {
            final CheckoutTask checkoutTask = (CheckoutTask)this.owner;
            final BillingClient billingClient = (BillingClient)this.subject;
            final int version = this.generation;
            final HomeOfferSpec homeOfferSpec = (HomeOfferSpec)this.payload;
            final BillingResult billingResult = (BillingResult)this.status;
            final QueryProductDetailsResult queryProductDetailsResult = (QueryProductDetailsResult)this.extra;
            // finish sets cancelled, so an answer arriving after the task already delivered a
            // result is ignored.
            if (checkoutTask.cancelled) {
                return;
            }
            final PayManager host = checkoutTask.host;
            // Any of these yields an empty list: the client was replaced, the generation changed,
            // the session identity no longer equals the one in the product spec, the response code
            // is not OK, or the result is null.
            if (billingClient != host.billingClient || version != host.clientGeneration || !((Identity)homeOfferSpec.identity).equals(Identity.fromSession()) || billingResult.getResponseCode() != 0 || queryProductDetailsResult == null) {
                checkoutTask.finish(ItemList.empty());
                return;
            }
            ItemList items;
            try {
                // A failed conversion still reaches finish, so the callback receives an empty list
                // rather than nothing.
                items = PayManager.toItemList(homeOfferSpec, queryProductDetailsResult.getProductDetailsList());
            }
            catch (RuntimeException ex) {
                items = ItemList.empty();
            }
            checkoutTask.finish(items);
            return;
        }
        else {
            final FetchContext fetchContext = (FetchContext)this.owner;
            final HaloServerRemote haloServerRemote = (HaloServerRemote)this.subject;
            final ApiResponse apiResponse = (ApiResponse)this.payload;
            final int attempt = this.generation;
            final String requestUrl = (String)this.status;
            final OperationMarker operationMarker = (OperationMarker)this.extra;
            final RemoteRequest remoteRequest = (RemoteRequest)fetchContext.request;
            final HandlerThread workerThread = remoteRequest.workerThread;
            final Handler workerHandler = remoteRequest.workerHandler;
            final AtomicBoolean finished = remoteRequest.finished;
            // Responses from an earlier attempt, or for an already finished request, are dropped
            // without logging. For example, an answer to attempt 2 arriving after attempt 3 has
            // started is ignored.
            if (!finished.get() && attempt == remoteRequest.attemptCount) {
                final String body = (apiResponse == null) ? null : apiResponse.body;
                if (haloServerRemote != null && body != null) {
                    final String content = body.trim();
                    // Trimmed bodies longer than 262144 characters are rejected without parsing;
                    // the serialized server object below has the same limit.
                    if (!content.isEmpty() && content.length() <= 262144) {
                        boolean accepted = false;
                        try {
                            final JSONObject optJSONObject = new JSONObject(content).optJSONObject("data");
                            if (optJSONObject != null) {
                                final String[] keys = RemoteConfigKeys.remoteConfigKeys;
                                // Checks the first 46 configuration keys in array order.
                                for (int i = 0; i < 46; i++) {
                                    final String key = keys[i];
                                    // The first configuration key present in the data decides.
                                    if (optJSONObject.has(key) && !optJSONObject.isNull(key)) {
                                        // The server object is serialized and parsed back; a null
                                        // result rejects it.
                                        final String json = JsonUtils.toJson(haloServerRemote);
                                        if (json != null && json.length() <= 262144
                                                && JsonUtils.gson.fromJson(json, HaloServerRemote.class) != null
                                                && requestUrl != null) {
                                            // The request URL must use http or https in any case;
                                            // an unparsable URL throws and the catch turns that
                                            // into rejection.
                                            final String scheme = new URI(requestUrl.trim()).getScheme();
                                            accepted = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        catch (final Exception ex) {
                            accepted = false;
                        }
                        if (accepted) {
                            // Normalizes the comma-separated server list; any invalid entry rejects the response.
                            final String serverDomain = haloServerRemote.serverDomain;
                            String normalizeHostList = "";
                            // A null or blank serverDomain keeps the empty string, which is not
                            // null, so the response is accepted with serverDomain set to "".
                            if (serverDomain != null && !serverDomain.trim().isEmpty()) {
                                final StringBuilder sb = new StringBuilder();
                                boolean allValid = true;
                                // The -1 limit keeps trailing empty items, so "a.com," yields an
                                // empty last entry, which fails and rejects the whole list.
                                for (final String s4 : serverDomain.split(",", -1)) {
                                    String trim2;
                                    if (s4 == null) {
                                        trim2 = "";
                                    }
                                    else {
                                        trim2 = s4.trim();
                                    }
                                    boolean valid = false;
                                    if (!trim2.isEmpty()) {
                                        try {
                                            if (!trim2.contains("://")) {
                                                trim2 = "http://" + trim2;
                                            }
                                            final URI uri = new URI(trim2);
                                            final String host = uri.getHost();
                                            final String scheme2 = uri.getScheme();
                                            final String path = uri.getPath();
                                            final int port = uri.getPort();
                                            if (("http".equalsIgnoreCase(scheme2) || "https".equalsIgnoreCase(scheme2))
                                                    && host != null && uri.getUserInfo() == null
                                                    && (port == -1 || (port >= 1 && port <= 65535))
                                                    && !uri.getRawAuthority().endsWith(":")
                                                    && (path == null || path.isEmpty() || "/".equals(path))
                                                    && uri.getQuery() == null && uri.getFragment() == null) {
                                                // The output drops any "/" path, lowercases scheme
                                                // and host, and includes the port only when one was
                                                // written.
                                                final String lowerCase = host.toLowerCase(Locale.ROOT);
                                                if (sb.length() > 0) {
                                                    sb.append(',');
                                                }
                                                sb.append(scheme2.toLowerCase(Locale.ROOT));
                                                sb.append("://");
                                                sb.append(lowerCase);
                                                if (port != -1) {
                                                    sb.append(':');
                                                    sb.append(port);
                                                }
                                                valid = true;
                                            }
                                        }
                                        catch (Exception ex2) {
                                            valid = false;
                                        }
                                    }
                                    if (!valid) {
                                        allValid = false;
                                        break;
                                    }
                                }
                                // null marks a rejected list and sends control to the failure
                                // logging below.
                                normalizeHostList = allValid ? sb.toString() : null;
                            }
                            if (normalizeHostList != null) {
                                haloServerRemote.serverDomain = normalizeHostList;
                                final Context appContext = remoteRequest.appContext;
                                NetworkHostResolver.executor.execute(new SwitchRunnable(operationMarker, haloServerRemote.clientAsn, (appContext == null) ? null : appContext.getApplicationContext(), 22));
                                final int nextHostIndex2 = remoteRequest.nextHostIndex;
                                Response j2;
                                // The status code stays 0 when there is no HTTP response to read.
                                int e2 = 0;
                                if (apiResponse != null && (j2 = apiResponse.httpResponse) != null) {
                                    e2 = j2.code();
                                }
                                // Logs the elapsed time since the attempt started; the last
                                // argument is true when nextHostIndex is above 1.
                                Analytics.logRequestResult("remote", nextHostIndex2, "success", e2, SystemClock.elapsedRealtime() - remoteRequest.lastAttemptTime, remoteRequest.nextHostIndex > 1);
                                VpnAnalytics.setRemotePhase("remote_response_accepted");
                                // compareAndSet lets only one path complete the request, because
                                // the finished check at the top of this branch is not atomic with
                                // this point.
                                if (finished.compareAndSet(false, true)) {
                                    workerHandler.removeCallbacks(remoteRequest.attemptTask);
                                    final RemoteServerListener listener = remoteRequest.listener;
                                    // Listener and call are cleared before notifying, so the
                                    // listener is called at most once for this request.
                                    remoteRequest.listener = null;
                                    remoteRequest.currentCall = null;
                                    if (listener != null) {
                                        try {
                                            listener.onServerResolved(haloServerRemote);
                                        }
                                        catch (Throwable t) {
                                            // If the listener throws, the worker handler is
                                            // emptied and its thread quit before rethrowing, so
                                            // the worker stops either way.
                                            workerHandler.removeCallbacksAndMessages(null);
                                            workerThread.quitSafely();
                                            throw t;
                                        }
                                    }
                                    workerHandler.removeCallbacksAndMessages(null);
                                    workerThread.quitSafely();
                                }
                                // Returns after acceptance even when another path already
                                // completed the request, so no failure is logged.
                                return;
                            }
                        }
                    }
                }
                // Reached for every rejection: a missing server or body, empty or oversized
                // content, no configuration key, an invalid request URL, a failed round trip or an
                // invalid server list.
                final int nextHostIndex3 = remoteRequest.nextHostIndex;
                Response k;
                int e3 = 0;
                if (apiResponse != null && (k = apiResponse.httpResponse) != null) {
                    e3 = k.code();
                }
                Analytics.logRequestResult("remote", nextHostIndex3, "json_business", e3, SystemClock.elapsedRealtime() - remoteRequest.lastAttemptTime, false);
                VpnAnalytics.setRemotePhase("remote_response_invalid");
                remoteRequest.finish();
            }
            return;
        }
    }

    /**
     * Builds the checkout job; id 0 selects the first branch of run.
     */
    public ProductQueryTask(final CheckoutTask checkoutTask, final BillingClient billingClient, final int generation, final HomeOfferSpec product, final BillingResult billingResult, final QueryProductDetailsResult queryProductDetailsResult) {
        this.id = 0;
        this.owner = checkoutTask;
        this.subject = billingClient;
        this.generation = generation;
        this.payload = product;
        this.status = billingResult;
        this.extra = queryProductDetailsResult;
    }
}
