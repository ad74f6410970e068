/*
 * Acts as three different callbacks over one set of fields, and each method casts those fields to
 * the types it expects, so the constructor arguments must match the method that will later be
 * called. Each method first compares its stored number with a current generation or request and
 * returns early when the answer is stale. onValue sends a customer-ensure HTTP request. onResult
 * posts verified entitlements to the event bus. deliver checks a fetched offer list against a
 * stored signature before handing a preflight evaluation to the coordinator's handler.
 */
package transport;

import com.fenrivel.haloswan.SwanApplication;

import android.text.TextUtils;

import app.collect.Analytics;

import app.auth.AuthManager;
import app.auth.EntitlementListener;
import app.auth.StringCallback;

import app.billing.PreflightCoordinator;
import app.billing.PreflightEvaluator;
import app.billing.PreflightTask;
import app.billing.ResultCallback2;

import org.greenrobot.eventbus.EventBus;
import app.cache2.CacheEntry;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.tencent.mmkv.MMKV;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.pay.PurchasePreflightCoordinator;
import com.fenrivel.haloswan.pay.SubscriptionRecoveryState;
import com.fenrivel.haloswan.pay.TierResolver;
import com.fenrivel.haloswan.pay.homeoffer.HomeOfferFailureDiagnostics;
import com.fenrivel.haloswan.pay.homeoffer.HomeOfferPurchaseSpec;
import com.fenrivel.haloswan.pay.link.PurchaseLinkService;

import app.ads.OfferRequestCallback;

import okhttp3.Request;
import okhttp3.RequestBody;

import pay.model.VerifiedEntitlementsEvent;


import app.pendinglink.HttpClients;
import app.pendinglink.LinkCallback;

import app.billing2.HomeOfferSpec;
import app.billing2.ItemList;

import app.offer.state.OfferStateStore;

import org.json.JSONObject;

import app.ui.handlers.PendingOperation;
import app.ui.handlers.SubscriptionViewModel2;

import app.dispatch5.TextBuilders;

import app.util.AppUtils;

/**
 * One class backs several callbacks. The four fields hold different types depending on the
 * constructor: kind 3 is the customer-ensure token callback (onValue), kind 4 the entitlement answer
 * (onResult), kind 5 the price check before a home offer purchase (deliver).
 * (The datatransport retry and scheduled-executor roles stand in leftout/transport/EventRetryTask.java.)
 */
public final class EventRetryTask implements StringCallback, EntitlementListener, ResultCallback2 {

    public final int kind;

    /**
     * Holds the view model, the link service or the account key, depending on which method will
     * read it; iterable and eventContext are reused the same way.
     */
    public final Object executionContext;

    /**
     * Despite the name, each method reads this as a sequence or operation number used to detect
     * stale answers.
     */
    public final long forceTimeoutForTest;

    public final Object iterable;

    public final Object eventContext;

    public EventRetryTask(Object o, long l, Object o2, Object o3, int kind) {
        this.kind = kind;
        executionContext = o;
        forceTimeoutForTest = l;
        iterable = o2;
        eventContext = o3;
    }

    /**
     * Lays the fields out for onResult, with kind fixed at 4; the callback argument is not kept.
     */
    public EventRetryTask(LinkCallback callback, long seq, String accountKey, String externalId, CacheEntry observed) {
        kind = 4;
        forceTimeoutForTest = seq;
        executionContext = accountKey;
        iterable = externalId;
        eventContext = observed;
    }

    @Override
    public void onResult(String openId, boolean isValueUserId) {
        String accountKey = (String) executionContext;
        String externalId = (String) iterable;
        CacheEntry observed = (CacheEntry) eventContext;
        long seq = forceTimeoutForTest;
        // An answer from an older auth generation is discarded, so it cannot be posted for a later
        // sign-in.
        if (seq != AuthManager.getInstance().currentGeneration()) {
            return;
        }
        // The answer is also discarded once the account is no longer the current customer.
        if (!PurchaseLinkService.isCurrentCustomer(accountKey)) {
            return;
        }
        // A missing cache entry is reported as generation -1.
        EventBus.getDefault().post(new VerifiedEntitlementsEvent(isValueUserId, seq, externalId, observed != null ? observed.generation : -1L));
    }

    @Override
    public void onValue(String jwt) {
        PurchaseLinkService service = (PurchaseLinkService) executionContext;
        String accountKey = (String) iterable;
        String observedUserId = (String) eventContext;
        long seq = forceTimeoutForTest;
        // Applies the same staleness and current-customer checks as onResult before any network
        // work.
        if (seq != AuthManager.getInstance().currentGeneration()) {
            return;
        }
        if (!PurchaseLinkService.isCurrentCustomer(accountKey)) {
            return;
        }
        if (TextUtils.isEmpty(jwt)) {
            // 没有令牌时记下待处理的账号，稍后重试
            MMKV.defaultMMKV().encode("hp_ensure_customer_pending", accountKey);
            return;
        }
        try {
            JSONObject dto = new JSONObject();
            dto.put("externalId", accountKey);
            dto.put("identityType", "HALOUSER");
            // deviceId is sent only when an observed user ID is known.
            if (!TextUtils.isEmpty(observedUserId)) {
                dto.put("deviceId", observedUserId);
            }
            Request.Builder b = new Request.Builder();
            // The host comes from config with a built-in fallback, and the ensure path is appended
            // to it.
            b.url(SwanApplication.getInstance().configLoader.get("host.customers.example", "https://customers.example") + "/api/v1/customers/ensure");
            b.header("X-Product-Id", "YOUR_PRODUCT_ID");
            b.header("Authorization", "Bearer " + jwt);
            b.post(RequestBody.create(dto.toString(), HttpClients.jsonMediaType));
            Request r = b.build();
            // The call is queued asynchronously, and its callback receives the service, seq and
            // account key.
            FirebasePerfOkHttpClient.enqueue(service.httpClient.newCall(r), new OfferRequestCallback(service, seq, accountKey));
        } catch (Exception exception) {
            String message = exception.getMessage();
        }
    }

    @Override
    public void deliver(ItemList itemList) {
        SubscriptionViewModel2 success = (SubscriptionViewModel2) executionContext;
        OfferStateStore rawStateStore = (OfferStateStore) iterable;
        HomeOfferSpec execution = (HomeOfferSpec) eventContext;
        long operation = forceTimeoutForTest;
        // Ignores the list if the view model has moved to another request or has left the CHECKING
        // state.
        if (!success.isCurrentRequest(operation) || success.action != SubscriptionRecoveryState.Action.CHECKING) {
            return;
        }
        // This answer concludes the check, so the pending task reference is dropped before either
        // branch.
        success.pendingTask = null;
        // The check fails on an empty list, or when the list's offer signature differs from the
        // one stored in accountKey.
        if (!itemList.hasItems() || !success.accountKey.equals(Analytics.offerSignature(success.getApplication(), itemList))) {
            // An empty list maps to PRICE_UNAVAILABLE; a present list with a different signature
            // maps to TERMS_CHANGED.
            String reasonCode = itemList.hasItems() ? "TERMS_CHANGED" : "PRICE_UNAVAILABLE";
            com.bumptech.glide.d_2.z(rawStateStore, reasonCode);
            // The stored signature is replaced by the newly observed one, or cleared when nothing
            // arrived, so later comparisons use the latest terms.
            success.accountKey = itemList.hasItems() ? Analytics.offerSignature(success.getApplication(), itemList) : "";
            success.showStringError(R.string.pay_subscription_check_failed, true);
            return;
        }
        String speec = execution.productId;
        String productId = execution.planId;
        // The tier is parsed from the spec's productId first, with planId as the fallback; if
        // neither parses, the purchase stops with an error.
        TierResolver.Tier tier = AppUtils.parseTier(speec);
        if (tier == null) {
            tier = AppUtils.parseTier(productId);
        }
        if (tier == null) {
            success.showStringError(R.string.pay_subscription_check_failed, true);
            return;
        }
        // AT_RISK combined with RETAIN_SAME_CYCLE gives CANCELLED_SAME_SUBSCRIPTION; otherwise a
        // NONE policy gives NONE, and any other policy gives EXPLICIT_POLICY.
        PurchasePreflightCoordinator.ReplacementCapability capability = "AT_RISK".equals(execution.subtitle) && "RETAIN_SAME_CYCLE".equals(execution.replacementKind) ? PurchasePreflightCoordinator.ReplacementCapability.CANCELLED_SAME_SUBSCRIPTION : execution.replacementPolicy() == HomeOfferPurchaseSpec.ReplacementPolicy.NONE ? PurchasePreflightCoordinator.ReplacementCapability.NONE : PurchasePreflightCoordinator.ReplacementCapability.EXPLICIT_POLICY;
        // The key is the plan ID, plus a colon and the product ID when a replacement policy
        // applies: plan p1 with product x and a policy gives p1:x, and without a policy it is just
        // p1.
        String productKey = TextBuilders.newBuilderFrom(productId).append(execution.replacementPolicy() != HomeOfferPurchaseSpec.ReplacementPolicy.NONE ? ":" + execution.productId : "").toString();
        rawStateStore.setStage(HomeOfferFailureDiagnostics.Stage.PREFLIGHT);
        PreflightCoordinator preflightCoordinator = PreflightCoordinator.getInstance(success.getApplication());
        PendingOperation pendingOperation = new PendingOperation(success, operation, 0);
        // Each evaluation gets a fresh ID from the coordinator's shared atomic counter.
        PreflightEvaluator preflightTask = new PreflightEvaluator(preflightCoordinator, PreflightCoordinator.nextId.incrementAndGet(), productKey, tier, capability, pendingOperation);
        // Posting defers the evaluation to the coordinator's handler instead of running it inside
        // this callback.
        preflightCoordinator.mainHandler.post(new PreflightTask(preflightTask, 0));
        success.preflightEvaluator = preflightTask;
    }

}
