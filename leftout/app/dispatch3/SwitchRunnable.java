// Lines moved out of src/main/java/app/dispatch3/SwitchRunnable.java: modes 0 to 6, 13, 14, 16 to
// 18, 24 to 28 and the default branch, which no app code constructs (Vungle, InMobi and Firebase
// Perf static forwards, an HTTP call dispatcher, ExoPlayer media-source event dispatch, an image
// load target, a Crashlytics custom key, the EmojiCompat font loader), with the imports they used.
// Not compiled.

import android.util.Log;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.appcompat.widget.z_2;
import androidx.recyclerview.widget.c0_2;
import app.base.TypedHolder;
import app.config.LegacyFileSet;
import app.glue.MediaLoadData;
import app.glue.MediaPeriodId;
import com.google.common.collect.ImmutableList;
import com.google.firebase.perf.session.PerfSession;
import com.google.firebase.perf.session.SessionManager;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.media.Jq;
import com.inmobi.media.Oj;
import com.inmobi.media.Pm;
import com.inmobi.media.Z3;
import com.inmobi.media.an_2;
import com.inmobi.media.el_2;
import com.inmobi.media.hl_2;
import com.inmobi.media.n1_2;
import com.inmobi.unifiedId.InMobiUnifiedIdInterface;
import com.vungle.ads.internal.AnalyticsClient;
import com.vungle.ads.internal.downloader.e_2;
import com.vungle.ads.internal.downloader.i_2;
import com.vungle.ads.internal.downloader.l_2;
import com.vungle.ads.internal.load.k_2;
import com.vungle.ads.internal.model.j3_2;
import com.vungle.ads.internal.network.o_2;
import com.vungle.ads.internal.protos.Sdk;
import com.vungle.ads.internal.util.s_2;
import crash.CrashHandlerHolder;
import app.adapters.DispatchHolder;
import fontinit.FontInitTask;
import fontinit.FontRequestHolder;
import fontinit.FontResultCallback;
import fontinit.ProviderState;
import fonts.FontLoader;
import http.HttpCallback;
import http.HttpRequest;
import http.HttpResponse;
import imageload.ImageLoadOptions;
import imageload.ImageLoadTask;
import imageload.ImageRequest;
import imageload.ImageTarget;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import listing.ListingFactory;
import listing.ListingStore;
import listingstate.ListingState;
import products.ProductDetailsList;
import retry.ListingStateReader;
import retry.RetryHolder;
import sources.ProductSource;
import subscription.BillingSession;
import subscription.PlayerHolder;
import subscription.PurchaseQueryTask;
import subscription.SubscriptionStateReader;
import subscription.SubscriptionTier;

            /**
             * Modes 0 to 2 pass alpha, slotB and slotC to a static method, each cast to that
             * method's parameter type. Every slot must hold exactly that type or the cast throws.
             */
            case 0:
                AnalyticsClient.b((Sdk.SDKError.Reason) this.alpha, (String) this.slotB, (s_2) this.slotC);
                return;
            case 1:
                i_2.a((i_2) this.alpha, (l_2) this.slotB, (e_2) this.slotC);
                return;
            case 2:
                k_2.a((com.vungle.ads.internal.load.l_2) this.alpha, (j3_2) this.slotB, (o_2) this.slotC);
                return;
            /**
             * Mode 3 delivers an HTTP result, taking the request from the file set's call field.
             * If that call was cancelled, the callback gets onFailure with an
             * IOException("Canceled") even though a response is present, so exactly one of
             * onFailure or onResponse runs.
             */
            case 3:
                LegacyFileSet requestFileSet = (LegacyFileSet) this.alpha;
                HttpCallback responseCallback = (HttpCallback) this.slotB;
                HttpResponse response = (HttpResponse) this.slotC;
                HttpRequest httpRequest = (HttpRequest) requestFileSet.call;
                if (httpRequest.call.isCanceled()) {
                    responseCallback.onFailure(httpRequest, new IOException("Canceled"));
                    return;
                } else {
                    responseCallback.onResponse(httpRequest, response);
                    return;
                }
            case 4:
                /**
                 * Mode 4 reports slotC as the failure, using the same request source as mode 3, so
                 * both paths name the same request object.
                 */
                LegacyFileSet failedFileSet = (LegacyFileSet) this.alpha;
                HttpCallback failureCallback = (HttpCallback) this.slotB;
                Throwable failure = (Throwable) this.slotC;
                failureCallback.onFailure((HttpRequest) failedFileSet.call, failure);
                return;
            /**
             * Mode 5 refreshes queue state. It copies the fetched list into c and, only when the
             * list is non-empty, sets f to its first item and g_3 to the request in slotC. An
             * empty list leaves f and g_3 at their previous values. For example, a fetch of [A, B]
             * sets f to A.
             */
            case 5:
                PurchaseQueryTask purchaseQueryTask = (PurchaseQueryTask) this.alpha;
                ProductSource productSource = (ProductSource) this.slotB;
                ImageRequest imageRequest = (ImageRequest) this.slotC;
                ProductDetailsList productDetailsList = purchaseQueryTask.details;
                ImmutableList<ImageRequest> fetch = productSource.fetch();
                z_2 queue = productDetailsList.builder;
                BillingSession billingSession = productDetailsList.session;
                /**
                 * The session is used both as a BillingSession and as a SubscriptionStateReader,
                 * so the object must implement both types.
                 */
                SubscriptionStateReader subscriptionStateReader = (SubscriptionStateReader) billingSession;
                queue.c = ImmutableList.k(fetch);
                if (!fetch.isEmpty()) {
                    queue.f = fetch.get(0);
                    queue.g_3 = imageRequest;
                }
                /**
                 * e is computed only while it is null, so a value from an earlier run is kept even
                 * when c has just changed.
                 */
                if (((ImageRequest) queue.e) == null) {
                    queue.e = z_2.r(billingSession, (ImmutableList) queue.c, (ImageRequest) queue.f, (SubscriptionTier) queue.b);
                }
                /**
                 * State is read from the session only after c, f, g_3 and e are set, so L receives
                 * it alongside the updated queue.
                 */
                queue.L(subscriptionStateReader.readState());
                return;
            case 6:
                /**
                 * Mode 6 expects holder.second to be a PlayerHolder whose player is a
                 * ProductDetailsList. The Pair's first and second values become the Integer and
                 * request arguments.
                 */
                TaggedHolder taggedHolder = (TaggedHolder) this.alpha;
                Pair<Integer, ImageRequest> pair = (Pair) this.slotB;
                ImageLoadOptions imageLoadOptions = (ImageLoadOptions) this.slotC;
                ((ProductDetailsList) ((PlayerHolder) taggedHolder.second).player).dispatch((Integer) pair.first, (ImageRequest) pair.second, imageLoadOptions);
                return;
            case 13:
                /**
                 * slotB is held as Object and cast to ImageTarget only at the render call, so a
                 * wrong type fails there rather than earlier.
                 */
                ImageLoadTask imageLoadTask = (ImageLoadTask) this.alpha;
                Object target = this.slotB;
                ImageLoadOptions loadOptions = (ImageLoadOptions) this.slotC;
                ((ImageTarget) target).render(imageLoadTask.source, imageLoadTask.size, loadOptions);
                return;
            case 14:
                /**
                 * Mode 14 stores the key and value through tryReserve. When the context is null or
                 * the debuggable flag bit is clear, an IllegalArgumentException is only logged and
                 * the value is dropped.
                 */
                CrashHandlerHolder crashHandlerHolder = (CrashHandlerHolder) this.alpha;
                String attributeKey = (String) this.slotB;
                String attributeValue = (String) this.slotC;
                com.google.firebase.crashlytics.internal.common.a_2 core = crashHandlerHolder.core;
                try {
                    ((TypedHolder) core.d.f).tryReserve(attributeKey, attributeValue);
                    return;
                } catch (IllegalArgumentException e) {
                    Context appContext = core.a;
                    // Debuggable builds rethrow instead of only logging.
                    if (appContext != null && (appContext.getApplicationInfo().flags & 2) != 0) {
                        throw e;
                    }
                    Log.e("FirebaseCrashlytics", "Attempting to set custom attribute with null key, ignoring.", null);
                    return;
                }
            case 16:
                /**
                 * Mode 16 follows mode 5 for listings, using q and K in place of r and L. The
                 * store must also implement ListingStateReader.
                 */
                RetryHolder retryHolder = (RetryHolder) this.alpha;
                ProductSource listingSource = (ProductSource) this.slotB;
                MediaPeriodId mediaPeriodId = (MediaPeriodId) this.slotC;
                ListingState listingState = retryHolder.state;
                ImmutableList<MediaPeriodId> listings = listingSource.fetch();
                z_2 listingQueue = listingState.builder;
                ListingStore listingStore = listingState.store;
                listingQueue.c = ImmutableList.k(listings);
                if (!listings.isEmpty()) {
                    listingQueue.f = listings.get(0);
                    listingQueue.g_3 = mediaPeriodId;
                }
                if (((MediaPeriodId) listingQueue.e) == null) {
                    listingQueue.e = z_2.q(listingStore, (ImmutableList) listingQueue.c, (MediaPeriodId) listingQueue.f, (ListingFactory) listingQueue.b);
                }
                listingQueue.K(((ListingStateReader) listingStore).readState());
                return;
            case 17:
                /**
                 * Mode 17 follows mode 6 but calls dispatchLoad, and holder.second's player must
                 * be a ListingState.
                 */
                DispatchHolder dispatchHolder = (DispatchHolder) this.alpha;
                Pair<Integer, MediaPeriodId> periodPair = (Pair) this.slotB;
                MediaLoadData mediaLoadData = (MediaLoadData) this.slotC;
                ((ListingState) ((PlayerHolder) dispatchHolder.second).player).dispatchLoad((Integer) periodPair.first, (MediaPeriodId) periodPair.second, mediaLoadData);
                return;
            case 18:
                /**
                 * Mode 18 loads the font provider for the task's context. It assigns the pool
                 * executor to the provider state under its lock before starting load with a
                 * callback that holds the same executor. Any Throwable on this path, including the
                 * missing-provider case, goes to onError and then shuts the pool down.
                 */
                FontInitTask fontInitTask = (FontInitTask) this.alpha;
                HaloUtils haloUtils = (HaloUtils) this.slotB;
                ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) this.slotC;
                try {
                    c0_2 fontProvider = FontLoader.loadProvider(fontInitTask.context);
                    if (fontProvider != null) {
                        ProviderState providerState = (ProviderState) fontProvider.b;
                        synchronized (providerState.lock) {
                            providerState.executor = threadPoolExecutor;
                        }
                        ((FontRequestHolder) fontProvider.b).load(new FontResultCallback(haloUtils, threadPoolExecutor));
                        return;
                    }
                    // Throwing inside the try sends the missing-provider case through the same
                    // catch, so it also reports the error and shuts the pool down.
                    throw new RuntimeException("EmojiCompat font provider not available on this device.");
                } catch (Throwable loadError) {
                    haloUtils.onError(loadError);
                    threadPoolExecutor.shutdown();
                    return;
                }
            case 24:
                /**
                 * Modes 24 to 28 and the default branch are static forwards of the three slots,
                 * each cast to the target method's parameter type.
                 */
                SessionManager.c((SessionManager) this.alpha, (Context) this.slotB, (PerfSession) this.slotC);
                return;
            case 25:
                Pm.a((Pm) this.alpha, (Oj) this.slotB, (Map) this.slotC);
                return;
            case 26:
                Pm.a((n1_2) this.alpha, (Pm) this.slotB, (InMobiAdRequestStatus) this.slotC);
                return;
            case 27:
                Z3.a((Z3) this.alpha, (ViewGroup) this.slotB, (Jq) this.slotC);
                return;
            case 28:
                an_2.b((InMobiUnifiedIdInterface) this.alpha, (JSONObject) this.slotB, (Error) this.slotC);
                return;
            default:
                el_2.a((hl_2) this.alpha, (ImageView) this.slotB, (kotlin.Pair) this.slotC);
                return;


// Also moved out: modes 9 and 10 (an AccessManager the tree does not have) and 21 (the data path
// probe report; VpnConnectionObservability emits vpn_data_path_probe itself), which no app code
// constructs, with the imports only they used.

import com.fenrivel.haloswan.pay.access.AccessManager;
import probe.ProbeResult;
import api.ApiResponse;
import app.telemetry.ServerSummary;

            /**
             * Modes 9 and 10 use the slots in different orders. For onFailure, slotB is the
             * response and slotC the Throwable. For onSuccess, slotB is a List and slotC the
             * response.
             */
            case 9:
                ((AccessManager) this.alpha).onFailure((ApiResponse) this.slotB, (Throwable) this.slotC);
                return;
            case 10:
                ((AccessManager) this.alpha).onSuccess((List) this.slotB, (ApiResponse) this.slotC);
                return;
            case 21:
                /**
                 * Mode 21 reports one probe result twice. The vpn_data_path_probe map is emitted
                 * only when serverSummary and its id, name and source are all non-null. The
                 * vpn_tun_probe bundle is logged on every run, with fallback values when
                 * serverSummary is null.
                 */
                VpnConnectionObservability vpnConnectionObservability = (VpnConnectionObservability) this.alpha;
                ServerSummary serverSummary = (ServerSummary) this.slotB;
                ProbeResult probeResult = (ProbeResult) this.slotC;
                boolean probeSuccess = probeResult.success;
                long probeLatency = probeResult.latencyMs;
                String probeStatus = probeResult.status;
                String probeDetail = probeResult.detail;
                /**
                 * The map is built and emitted while holding the observability object's monitor,
                 * so it cannot interleave with other code synchronized on that instance.
                 */
                synchronized (vpnConnectionObservability) {
                    if (serverSummary != null) {
                        String serverId = serverSummary.id;
                        if (serverId != null && serverSummary.name != null && serverSummary.source != null) {
                            LinkedHashMap<String, Object> newEventMap = VpnConnectionObservability.newEventMap(serverId);
                            newEventMap.put("attempt_id", serverSummary.name);
                            newEventMap.put("connection_id", serverSummary.source);
                            if (!serverSummary.region.isEmpty()) {
                                newEventMap.put("node_uid", serverSummary.region);
                            }
                            newEventMap.put("probe_kind", VpnConnectionObservability.orDefault("https_tun_diagnostic", "https_tun_diagnostic"));
                            newEventMap.put("result", probeSuccess ? "success" : "failed");
                            // The fallback passed to orDefault depends on the outcome: ok on
                            // success and unknown on failure.
                            newEventMap.put("code", VpnConnectionObservability.orDefault(probeStatus, probeSuccess ? "ok" : "unknown"));
                            // Latency is floored at 0 here but at -1 in the bundle. A measured -5
                            // is recorded as 0 in the map and -1 in the bundle.
                            newEventMap.put("latency_ms", Math.max(0L, probeLatency));
                            newEventMap.put("probe_seq", 2L);
                            newEventMap.put("network_type", serverSummary.userAgent);
                            newEventMap.put("client_country", serverSummary.alpn);
                            newEventMap.put("new_vps_protocol", serverSummary.protocol);
                            newEventMap.put("core_path", serverSummary.security);
                            newEventMap.put("core_version", serverSummary.transport);
                            newEventMap.put("server_runtime_mode", serverSummary.mode);
                            newEventMap.put("stream_security", serverSummary.tlsMode);
                            newEventMap.put("transport", serverSummary.flow);
                            newEventMap.put("transport_profile", serverSummary.fingerprint);
                            // path is always written as flow, and is also written as xray_flow
                            // only when it is non-empty.
                            newEventMap.put("flow", serverSummary.path);
                            if (!serverSummary.path.isEmpty()) {
                                newEventMap.put("xray_flow", serverSummary.path);
                            }
                            vpnConnectionObservability.emit("vpn_data_path_probe", newEventMap);
                        }
                    }
                }
                FirebaseAnalytics analytics = VpnAnalytics.analytics;
                Bundle bundle = new Bundle();
                bundle.putLong("schema_ver", 9L);
                VpnAnalytics.addAttributionParams(bundle, serverSummary, null);
                /**
                 * Every bundle field falls back when serverSummary is null. Strings become an
                 * empty string or unknown, the port becomes 0, and transport_profile becomes
                 * not_applicable.
                 */
                bundle.putString("node_lookup_ip", serverSummary != null ? serverSummary.lookupIp : "");
                bundle.putString("actual_target", serverSummary != null ? serverSummary.targetHost : "");
                bundle.putLong("target_port", serverSummary != null ? serverSummary.targetPort : 0L);
                bundle.putString("route_kind", serverSummary != null ? serverSummary.routeKind : "unknown");
                bundle.putString("core_path", serverSummary != null ? serverSummary.security : "unknown");
                bundle.putString("core_version", serverSummary != null ? serverSummary.transport : "unknown");
                bundle.putString("new_vps_protocol", serverSummary != null ? serverSummary.protocol : "unknown");
                bundle.putString("server_runtime_mode", serverSummary != null ? serverSummary.mode : "unknown");
                bundle.putString("stream_security", serverSummary != null ? serverSummary.tlsMode : "unknown");
                bundle.putString("transport", serverSummary != null ? serverSummary.flow : "unknown");
                bundle.putString("transport_profile", serverSummary != null ? serverSummary.fingerprint : "not_applicable");
                bundle.putString("flow", serverSummary != null ? serverSummary.path : "");
                /**
                 * The outcome becomes FULLY_HEALTHY on success and CONNECTED_DEGRADED on failure.
                 */
                bundle.putString("result", probeSuccess ? "FULLY_HEALTHY" : "CONNECTED_DEGRADED");
                bundle.putLong("latency_ms", Math.max(-1L, probeLatency));
                /**
                 * On success the code is always OK. A failure with a null or empty status becomes
                 * TUN_HTTP_FAILED, and any other status is kept, so a status of TUN_TIMEOUT stays
                 * TUN_TIMEOUT.
                 */
                String tunCode = probeStatus;
                if (probeSuccess) {
                    tunCode = "OK";
                } else if (TextUtils.isEmpty(tunCode)) {
                    tunCode = "TUN_HTTP_FAILED";
                }
                bundle.putString("code", tunCode);
                /**
                 * A null detail is stored as an empty string, so the key is always present in the
                 * bundle.
                 */
                bundle.putString("error_signature", probeDetail == null ? "" : probeDetail);
                VpnAnalytics.logEventRaw(bundle, "vpn_tun_probe");
                return;
