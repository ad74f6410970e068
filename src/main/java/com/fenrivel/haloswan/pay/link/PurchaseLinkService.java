/*
 * Sends Google Play purchase tokens to the backend link endpoint, either for the logged-in
 * customer after an access token is fetched through AuthManager, or for the device using a
 * "device:" external id. onPurchaseUpdated records a per-token state in tokenStates and then picks
 * one of the two paths. Tokens without a usable device id are queued in PendingLinkManager.
 * resumePendingWork later flushes that queue, retries a customer registration flagged in MMKV, and
 * refreshes purchases at most hourly. Results come back through callback objects that carry the
 * login generation (epoch) read when the request started.
 */
package com.fenrivel.haloswan.pay.link;

import app.core.DispatchTask;

import app.glue.CallbackWrapper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.fenrivel.haloswan.SwanApplication;

import app.ads.OfferRequestCallback;

import app.util.Deadline;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import app.auth.Generation;
import app.auth.AuthManager;

import app.billing.ClockSource;

import org.json.JSONObject;

import app.tokens.TokenStateStore;

import app.pendinglink.HttpClients;
import app.pendinglink.TokenLinkCallback;
import app.pendinglink.LinkTask;
import app.pendinglink.LinkPurchaseRefreshCallback;
import app.pendinglink.LinkCallback;
import app.pendinglink.LinkInfo;
import app.pendinglink.LinkResolveListener;
import app.pendinglink.PendingLink;

import app.cache2.CacheEntry;
import app.cache2.EntryFactory;

import app.acquisition.AcquisitionHelper;
import app.billing2.Identity;
import app.billing2.PurchaseRequest;
import app.billing2.OfferStore;
import net.openid.appauth.AuthState;
import transport.EventRetryTask;
import app.teltetor.VpnManager;

/**
 * 负责将 Google Play 购买凭证同步到后端，通过单例访问。
 */
public final class PurchaseLinkService {

    // ═══════════ 单例 ═══════════

    public static volatile PurchaseLinkService sInstance;

    /**
     * Lazily created with double-checked locking on the class; the field is volatile, so the
     * instance is only seen after full construction.
     */
    public static PurchaseLinkService getInstance() {
        if (sInstance == null) {
            synchronized (PurchaseLinkService.class) {
                if (sInstance == null) {
                    sInstance = new PurchaseLinkService();
                }
            }
        }
        return sInstance;
    }

    // ═══════════ 常量 ═══════════

    private static final long TOKEN_FETCH_TIMEOUT_MS = 35_000;

    // ═══════════ 实例字段 ═══════════

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final OkHttpClient httpClient = HttpClients.getHttpClient();
    /**
     * Tokens with a link request in progress; both send paths check and add here first, so a
     * second call for the same token returns without sending.
     */
    public final HashSet<String> pendingTokens = new HashSet<>();
    public final TokenStateStore tokenStates = new TokenStateStore();
    /**
     * Time in ms of the last purchase refresh; 0 makes the first logged-in resumePendingWork run
     * it.
     */
    public long lastSyncTime = 0;

    // ═══════════ 客户信息 & offer tags ═══════════

    // 指数退避：每个 token 的重试次数
    public final java.util.HashMap<String, Integer> retryCounts = new java.util.HashMap<>();

    // offer-tags 缓存
    public volatile AcquisitionHelper cachedOfferTags;
    /**
     * Time cachedOfferTags was stored; fetchOfferTags serves the cached helper while now minus
     * this is under 300000 ms.
     */
    public volatile long cachedOfferTagsTime = 0;
    private static final long OFFER_TAGS_CACHE_TTL_MS = 300_000; // 5 分钟

    // ═══════════ 回调辅助 ═══════════

    public static void postToMain(PurchaseLinkService service, long epoch, Runnable runnable) {
        // The runnable is posted to the main looper wrapped in a DispatchTask together with the
        // epoch it was created under.
        service.mainHandler.post(new DispatchTask(epoch, new ClockSource(1), runnable, 9));
    }

    /**
     * 若该 token 的状态在请求期间被同一代际的新状态替换，按新状态的登录情况重新关联。
     */
    public static void relinkIfStateChanged(PurchaseLinkService service, String purchaseToken,
                                            String productId, CacheEntry previous, long generation) {
        // Reruns the link only when the stored entry for the token is a different object from
        // previous but has the same generation. An enabled entry links for the current user, or
        // does nothing if there is no user id; a disabled entry takes the device path with no
        // offer tag.
        CacheEntry current = ((ConcurrentHashMap<String, CacheEntry>) service.tokenStates.entries)
                .get(purchaseToken);
        if (current != null && current != previous && current.generation == generation) {
            if (current.enabled) {
                String customerId = AuthManager.getInstance().getUserId();
                if (!TextUtils.isEmpty(customerId)) {
                    service.linkForCustomer(purchaseToken, productId, null, true, true, customerId);
                    return;
                }
            } else {
                service.sendLinkRequest(purchaseToken, productId, null, true);
            }
        }
    }

    /** 指数退避重试（5s、10s、20s），超过 3 次后放弃 */
    public static void scheduleRetry(PurchaseLinkService service, String purchaseToken,
                                     String productId, String offerTag,
                                     boolean retryOnFailure, boolean isPurchase,
                                     String customerId) {
        // Epoch captured at scheduling time and handed to LinkTask along with the original
        // arguments.
        long epoch = AuthManager.getInstance().currentGeneration();
        java.util.HashMap<String, Integer> counts = service.retryCounts;
        int attempt = counts.getOrDefault(purchaseToken, 0);
        // Attempts 0, 1 and 2 are scheduled; the fourth call clears the counter and gives up, so a
        // later failure for the same token starts again from 0.
        if (attempt >= 3) {
            counts.remove(purchaseToken);
            return;
        }
        counts.put(purchaseToken, attempt + 1);
        // Delay is 5000 ms doubled per attempt, for example attempt 2 gives 4 × 5000 = 20000 ms.
        service.mainHandler.postDelayed(new LinkTask(service, epoch, customerId, purchaseToken,
                productId, offerTag, retryOnFailure, isPurchase), (1L << attempt) * 5000L);
    }

    // ═══════════ 购买回调入口 ═══════════

    /**
     * 记录 token 状态，并将购买凭证关联到当前客户或设备。
     */
    public final void onPurchaseUpdated(String token, String productId,
                                        long generation, long epoch) {
        // Updates reported under an older login generation are dropped before any state is
        // recorded.
        if (TextUtils.isEmpty(token)) return;
        if (generation != AuthManager.getInstance().currentGeneration()) return;
        // Read once and used both for the stored token state and for choosing the path, so the two
        // always agree.
        boolean loggedIn = AuthManager.getInstance().isLoggedIn();
        ((ConcurrentHashMap<String, CacheEntry>) tokenStates.entries)
                .compute(token, new EntryFactory(loggedIn, generation, epoch));
        if (!loggedIn) {
            sendLinkRequest(token, productId, null, true);
            return;
        }
        final String customerId = AuthManager.getInstance().getUserId();
        // Logged in but with an empty user id: the state is recorded but nothing is sent.
        if (!TextUtils.isEmpty(customerId)) {
            linkForCustomer(token, productId, null, true, true, customerId);
        }
    }

    // ═══════════ 恢复待办任务 ═══════════

    /**
     * 完成 flush 离线链接、客户注册重试、定期同步。
     */
    public final void resumePendingWork() {
        // 1. 检查离线队列
        if (!PendingLinkManager.getInstance().getLinks().isEmpty()) {
            // A null customer id lets flushPendingLinks use the current user when logged in.
            flushPendingLinks(null);
        }
        // 2. 补注册标记
        if (AuthManager.getInstance().isLoggedIn()) {
            // A stored user id marks a customer registration still owed; it is retried only for
            // that same user, and a mismatching flag is deleted.
            String pendingUld = com.tencent.mmkv.MMKV.defaultMMKV()
                    .decodeString("hp_ensure_customer_pending", null);
            if (!TextUtils.isEmpty(pendingUld)) {
                String currentUld = AuthManager.getInstance().getUserId();
                if (pendingUld.equals(currentUld)) {
                    // The attempt counter is reset before ensureCustomer starts a new round.
                    retryAttempts = 0;
                    ensureCustomer(currentUld);
                } else {
                    com.tencent.mmkv.MMKV.defaultMMKV().removeValueForKey("hp_ensure_customer_pending");
                }
            }
        }
        // 3. 定期同步已购订阅
        if (AuthManager.getInstance().isLoggedIn()) {
            long now = System.currentTimeMillis();
            // 3600000 ms is one hour; lastSyncTime is set before the refresh starts, so a failed
            // refresh is not repeated within the hour.
            if (now - lastSyncTime > 3_600_000) {
                lastSyncTime = now;
                long epoch = AuthManager.getInstance().currentGeneration();
                String uld = AuthManager.getInstance().getUserId();
                if (!TextUtils.isEmpty(uld)) {
                    // The refresh result goes to LinkPurchaseRefreshCallback with the epoch and
                    // user id read here.
                    com.fenrivel.haloswan.pay.PayManager
                            .getInstance(
                                    (android.app.Application) com.fenrivel.haloswan.SwanApplication.appContext)
                            .refreshPurchases(false, new LinkPurchaseRefreshCallback(this, epoch, uld, 0));
                }
            }
        }
    }

    // ═══════════ 内部 API ═══════════

    public final void ensureCustomer(final String customerId) {
        // Does nothing unless customerId is the logged-in user; otherwise fetches an access token
        // and passes it, with the epoch, customer and device id, to EventRetryTask.
        final long epoch = AuthManager.getInstance().currentGeneration();
        if (epoch != AuthManager.getInstance().currentGeneration()) return;
        if (!isCurrentCustomer(customerId)) return;
        final String deviceId = VpnManager.getInstance().settings.deviceId;
        Context ctx = SwanApplication.appContext;
        AuthManager auth = AuthManager.getInstance();
        CallbackWrapper callback = new CallbackWrapper(
                new EventRetryTask(this, epoch, customerId, deviceId, 3), 29);
        // 取当前账号及 token 版本后请求有效 token
        Deadline deadline = Deadline.ofMillis(TOKEN_FETCH_TIMEOUT_MS);
        // The auth state is serialized and passed as accountName; a serialization failure leaves
        // it null and the fetch still runs.
        AuthState account = auth.authState;
        long tokenVersion = ((AtomicLong) auth.generationHolder.counter).get();
        String accountName = null;
        if (account != null) {
            try {
                accountName = account.jsonSerializeString();
            } catch (Exception e) {
            }
        }
        // The token request is bounded by the 35 s deadline, and its result reaches the
        // CallbackWrapper.
        auth.fetchAccessToken(ctx, account, tokenVersion, deadline, false, 2, 0, accountName, callback);
    }

    /** 带幂等 + HTTP 超时 + 客户绑定 */
    public final void sendLinkRequest(final String purchaseToken,
                                      final String productId,
                                      final String offerTag,
                                      final boolean isPurchase) {
        // Epoch read before sending so LinkCallback can tell whether the login generation changed
        // meanwhile.
        final long epoch = AuthManager.getInstance().currentGeneration();
        if (pendingTokens.contains(purchaseToken)) return;
        pendingTokens.add(purchaseToken);
        String deviceId = VpnManager.getInstance().settings.deviceId;
        // Without a device id there is no external id, so the token is released from pendingTokens
        // and queued in PendingLinkManager for a later flush.
        String extId = TextUtils.isEmpty(deviceId) ? null : "device:" + deviceId;

        if (TextUtils.isEmpty(extId)) {
            pendingTokens.remove(purchaseToken);
            savePendingLink(purchaseToken, productId, offerTag, isPurchase);
            return;
        }

        JSONObject linkBody = buildLinkRequest(purchaseToken, productId, offerTag, extId);
        // Tells LinkCallback whether the body carried a deviceId field.
        boolean hasDeviceId = linkBody.has("deviceId");

        // JSON POST to the configured API host plus the Google link path.
        Request req = new Request.Builder()
                .url(SwanApplication.getInstance().configLoader.get("host.api.example", "https://api.example") + "/api/v1/iap/google/link")
                .header("X-Product-Id", "YOUR_PRODUCT_ID")
                .post(RequestBody.create(linkBody.toString(),
                        HttpClients.jsonMediaType))
                .build();

        // The state entry as seen now goes to LinkCallback; relinkIfStateChanged compares such a
        // previous entry with the stored one by identity.
        CacheEntry ts = ((ConcurrentHashMap<String, CacheEntry>) tokenStates.entries).get(purchaseToken);
        Identity callbackIdentity = Identity.fromSession();
        FirebasePerfOkHttpClient.enqueue(
                httpClient.newCall(req),
                new LinkCallback(this, epoch, purchaseToken, null, productId,
                        isPurchase, ts, callbackIdentity, hasDeviceId, offerTag, false));
    }

    /** 带客户检查 + 成功后移除已发送 */
    public final void linkForCustomer(final String purchaseToken,
                                      final String productId,
                                      final String offerTag,
                                      final boolean retryOnFailure,
                                      final boolean isPurchase,
                                      final String customerId) {
        // A null customerId skips the customer check; the check runs before the token is marked in
        // flight, so a rejected call leaves pendingTokens unchanged.
        if (customerId != null && !isCurrentCustomer(customerId)) return;
        if (pendingTokens.contains(purchaseToken)) return;
        final long epoch = AuthManager.getInstance().currentGeneration();
        pendingTokens.add(purchaseToken);
        // Token state at send time, handed to TokenLinkCallback with every argument needed to
        // finish or retry the link.
        CacheEntry ts = ((ConcurrentHashMap<String, CacheEntry>) tokenStates.entries).get(purchaseToken);
        Context ctx = SwanApplication.appContext;
        AuthManager auth = AuthManager.getInstance();
        CallbackWrapper callback = new CallbackWrapper(
                new TokenLinkCallback(this, epoch, customerId,
                        purchaseToken, productId, offerTag,
                        isPurchase, retryOnFailure, ts), 29);
        // 取当前账号及 token 版本后请求有效 token
        Deadline deadline = Deadline.ofMillis(TOKEN_FETCH_TIMEOUT_MS);
        AuthState account = auth.authState;
        // Token version read from AuthManager's generation counter and passed to fetchAccessToken.
        long tokenVersion = ((AtomicLong) auth.generationHolder.counter).get();
        String accountName = null;
        if (account != null) {
            try {
                accountName = account.jsonSerializeString();
            } catch (Exception e) {
            }
        }
        auth.fetchAccessToken(ctx, account, tokenVersion, deadline, false, 2, 0, accountName, callback);
    }

    // ═══════════ 本地落盘 ═══════════

    public static void savePendingLink(String purchaseToken, String productId,
                                       String offerTag, boolean isPurchase) {
        // Prefer the offer fields recorded earlier for this token.
        LinkInfo recovered = findLinkInfo(purchaseToken);
        // A recorded offer tag wins over the argument: recorded "x" with argument "y" gives "x",
        // while an empty recorded tag gives "y". The other offer fields come only from the
        // recorded info.
        String effectiveOfferTag = (recovered != null && !TextUtils.isEmpty(recovered.offerTag))
                ? recovered.offerTag : offerTag;
        String pProm = recovered != null ? recovered.promotionId : null;
        String pEp = recovered != null ? recovered.episodeId : null;
        String pRec = recovered != null ? recovered.recommendationToken : null;
        String pPlan = recovered != null ? recovered.googleBasePlanId : null;
        String pGOffer = recovered != null ? recovered.googleOfferId : null;

        PendingLink pending = new PendingLink();
        pending.purchaseToken = purchaseToken;
        pending.productId = productId;
        pending.packageName = "com.fenrivel.haloswan";
        // No external id and localOnly false, so flushPendingLinks always includes this entry.
        pending.externalId = null;
        pending.offerTag = effectiveOfferTag;
        pending.localOnly = false;
        // restore mirrors isPurchase, and flushPendingLinks passes it back as isPurchase on
        // resend.
        pending.restore = isPurchase;
        pending.promotionId = pProm;
        pending.episodeId = pEp;
        pending.recommendationToken = pRec;
        pending.googleBasePlanId = pPlan;
        pending.googleOfferId = pGOffer;
        pending.createdAt = System.currentTimeMillis();
        PendingLinkManager pm = PendingLinkManager.getInstance();
        // Read, merge and save run under the manager's monitor so concurrent queue updates cannot
        // lose each other's changes.
        synchronized (pm) {
            ArrayList<PendingLink> links = pm.getLinks();
            PendingLinkManager.MergeStatus merge = PendingLinkManager.mergeLink(links, pending);
            // On conflict, or with a blank token, the queued entry is kept as it is and nothing is
            // written.
            if (merge == PendingLinkManager.MergeStatus.CONFLICT) {
                return;
            }
            // ADDED and UPDATED are persisted; UNCHANGED skips the MMKV write.
            if (merge != PendingLinkManager.MergeStatus.UNCHANGED) {
                pm.saveLinks(links);
            }
        }
    }

    // ═══════════ JSON 构建 ═══════════

    public static JSONObject buildLinkRequest(String token, String productId,
                                              String offerTag, String externalId) {
        // productId is sent as subscriptionId; if a put throws, the fields added so far are still
        // returned.
        JSONObject obj = new JSONObject();
        try {
            obj.put("purchaseToken", token);
            obj.put("packageName", "com.fenrivel.haloswan");
            if (!TextUtils.isEmpty(productId)) {
                obj.put("subscriptionId", productId);
            }
            LinkInfo info = findLinkInfo(token);
            // offerTag: prefer the recorded value, fallback to the passed one
            String resolvedOfferTag = (info != null && !TextUtils.isEmpty(info.offerTag))
                    ? info.offerTag : offerTag;
            if (!TextUtils.isEmpty(resolvedOfferTag)) {
                obj.put("offerTag", resolvedOfferTag);
            }
            // All other link fields come from the recorded info only
            if (info != null) {
                String pProm = info.promotionId;
                String pEp = info.episodeId;
                String pRec = info.recommendationToken;
                String pPlan = info.googleBasePlanId;
                String pGOffer = info.googleOfferId;
                if (!TextUtils.isEmpty(pProm)) obj.put("promotionId", pProm);
                if (!TextUtils.isEmpty(pEp)) obj.put("episodeId", pEp);
                if (!TextUtils.isEmpty(pRec)) obj.put("recommendationToken", pRec);
                if (!TextUtils.isEmpty(pPlan)) obj.put("googleBasePlanId", pPlan);
                if (!TextUtils.isEmpty(pGOffer)) obj.put("googleOfferId", pGOffer);
            }
            // externalId is omitted when empty; deviceId is read again here and sent only when
            // non-empty.
            if (!TextUtils.isEmpty(externalId)) obj.put("externalId", externalId);
            obj.put("appId", "YOUR_CLIENT_ID");
            String dId = VpnManager.getInstance().settings.deviceId;
            if (!TextUtils.isEmpty(dId)) obj.put("deviceId", dId);
        } catch (Exception e) {
            // 返回已填好的部分
        }
        return obj;
    }

    /** 先查已保存的购买请求，再查离线待发队列 */
    public static LinkInfo findLinkInfo(String purchaseToken) {
        // The saved purchase request is checked first; when one is found, the queue is never
        // consulted.
        PurchaseRequest request = OfferStore.getInstance(SwanApplication.appContext)
                .findByToken(System.currentTimeMillis(), purchaseToken);
        if (request != null) {
            return new LinkInfo(request.offerTag, request.promotionId, request.episodeId,
                    request.recommendationToken, request.googleBasePlanId, request.googleOfferId);
        }
        PendingLinkManager pm = PendingLinkManager.getInstance();
        PendingLink found = null;
        synchronized (pm) {
            // An empty token skips the queue scan and yields null; otherwise the first entry with
            // an equal token is used.
            if (!TextUtils.isEmpty(purchaseToken)) {
                for (PendingLink l : pm.getLinks()) {
                    if (purchaseToken.equals(l.purchaseToken)) {
                        found = l;
                        break;
                    }
                }
            }
        }
        if (found != null) {
            return new LinkInfo(found.offerTag, found.promotionId, found.episodeId,
                    found.recommendationToken, found.googleBasePlanId, found.googleOfferId);
        }
        return null;
    }

    // ═══════════════ 客户信息检查 ═══════════════

    public static boolean isCurrentCustomer(String customerId) {
        // Requires a login and an exact match with the current user id; a user id that does not
        // match returns false.
        AuthManager am = AuthManager.getInstance();
        return am.isLoggedIn()
                && TextUtils.equals(customerId, am.getUserId());
    }

    /**
     * Reset to 0 in resumePendingWork just before ensureCustomer is retried.
     */
    public int retryAttempts = 0;

    // ═══════════════ 离线待发处理 ═══════════════

    public final void flushPendingLinks(String customerId) {
        // Candidates are collected under the manager's monitor and sent after it is released.
        PendingLinkManager pm = PendingLinkManager.getInstance();
        ArrayList<PendingLink> pending = new ArrayList<>();
        synchronized (pm) {
            for (PendingLink l : pm.getLinks()) {
                // Entries marked localOnly without an external id are not sent.
                if (l.localOnly && TextUtils.isEmpty(l.externalId)) continue;
                pending.add(l);
            }
        }
        if (pending.isEmpty()) return;

        AuthManager am = AuthManager.getInstance();
        boolean loggedIn = am.isLoggedIn();
        // Logged in with no customerId uses the current user; otherwise the argument is used,
        // which may be null when logged out.
        String uid = loggedIn && TextUtils.isEmpty(customerId)
                ? am.getUserId()
                : customerId;
        // Logged in but with no user id: nothing is sent.
        if (loggedIn && TextUtils.isEmpty(uid)) return;
        for (PendingLink l : pending) {
            // Checked before each link, so once uid is no longer the logged-in user the rest stay
            // queued; for example, flushPendingLinks("u1") while logged out sends nothing.
            if (uid != null && !isCurrentCustomer(uid)) return;
            if (loggedIn) {
                linkForCustomer(l.purchaseToken, l.productId,
                        l.offerTag, true, l.restore, uid);
            } else {
                // Logged out with a null uid: each entry takes the device path with its stored
                // offer tag and restore flag.
                sendLinkRequest(l.purchaseToken, l.productId, l.offerTag, l.restore);
            }
        }
    }

    // ═══════════════ Offer Tags 获取 ═══════════════

    /**
     * 异步获取已使用的 offer-tags，调用方通过回调获取最终 {@link AcquisitionHelper}。
     * 5 分钟内有缓存时直接返回缓存；未登录时返回 empty helper。
     */
    public final void fetchOfferTags(LinkResolveListener listener) {
        // 先同步判断；若命中则立即回调并返回，绝不触发后续网络请求。
        if (cachedOfferTags != null
                && System.currentTimeMillis() - cachedOfferTagsTime < OFFER_TAGS_CACHE_TTL_MS) {
            // A cache hit calls the listener synchronously on the caller's thread.
            listener.onLinkResolved(cachedOfferTags);
            return;
        }
        if (!AuthManager.getInstance().isLoggedIn()) {
            // The empty helper for logged-out callers is not cached.
            listener.onLinkResolved(AcquisitionHelper.createEmpty());
            return;
        }
        Request baseRequest = new Request.Builder()
                .url(SwanApplication.getInstance().configLoader.get("host.api.example", "https://api.example") + "/api/v1/customers/me/offer-tags-used?clientId=YOUR_CLIENT_ID")
                .header("X-Product-Id", "YOUR_PRODUCT_ID")
                .get()
                .build();
        // The request is tagged with the current login generation and sent through AuthManager's
        // client rather than httpClient, and OfferRequestCallback receives the same epoch and the
        // listener.
        long epoch = AuthManager.getInstance().currentGeneration();
        // 用当前登录代际标记请求
        Request request = baseRequest.newBuilder()
                .tag(Generation.class, new Generation(epoch))
                .build();
        FirebasePerfOkHttpClient.enqueue(AuthManager.getHttpClient().newCall(request),
                new OfferRequestCallback(this, epoch, listener));
    }

}
