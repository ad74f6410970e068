/*
 * Each instance holds an integer mode and three untyped slots in final fields, so that one action
 * can be handed to an executor or handler as a Runnable. run() switches on dispatchMode, casts
 * alpha, slotB and slotC to the types that mode needs, and performs one step. The steps are:
 * rewriting the cached server list, folding a purchase query into a preflight evaluator, guarding
 * acquisition work against stale requests, persisting a resolved attribution, caching an offer
 * link, running a startup task and posting its outcome, publishing a chosen server to a diff
 * tracker, caching a host lookup, or running two tasks once per shared flag. No state is shared
 * between instances beyond the objects placed in the slots.
 */
package app.dispatch3;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.room.util.DBUtil;

import app.acquisition2.AcquisitionController;
import app.acquisition2.AcquisitionPayload;
import acquisition.InstallKeys;
import app.acquisition2.ReferenceHolder;


import app.ads.OfferRequestCallback;
import app.billing.PreflightEvaluator;
import app.core.BitSetDelegate;
import app.factory.AttributionMatcher;
import app.glue.RequestDeduplicator;
import app.teltetor.CountryRules;
import app.teltetor.VpnManager;

import app.acquisition.AcquisitionHelper;

import app.reporting.AttributionReporter;
import app.auth.nativeflow.RequestContext;

import installation.CheckoutStateHolder;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenrivel.haloswan.db.AppDatabase;
import com.fenrivel.haloswan.db.AppDatabase_Impl;
import com.fenrivel.haloswan.db.model.CacheBean;
import com.fenrivel.haloswan.pay.PayManager;
import com.fenrivel.haloswan.pay.PurchasePreflightCoordinator;
import com.fenrivel.haloswan.pay.PurchasePreflightPolicy;
import com.fenrivel.haloswan.pay.TierResolver;
import com.fenrivel.haloswan.pay.link.PurchaseLinkService;
import com.fenrivel.haloswan.ui.ServerGroupActivity;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.vpn.observability.VpnConnectionObservability;

import app.util.AppUtils;

import app.dispatch5.ConverterDispatcher;

import app.net.FunctionDispatcher;

import app.core2.FlexHolder;
import app.core2.TaggedHolder;

import app.server.NamedIdentitySet;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.pendinglink.LinkResolveListener;

import app.ixsatec.OperationMarker;

import app.remote2.NetworkHostResolver;
import app.remote2.RemoteGateFallbackTask;

import org.json.JSONObject;

import app.callbacks.VpnAnalytics;

import app.vpn.crypto.HttpRequestBuilder;

import app.ui.handlers.DispatchRunnable;


import ui.CompletionSignal;

import java.util.concurrent.Executor;

import app.authflow.DispatchTask;

/**
 * Runs one of several fixed actions chosen by dispatchMode, with the three slots cast to the types
 * that action needs. The code and the objects passed in must match, or run() throws
 * ClassCastException; any code not listed, including negative ones, does nothing. (The modes
 * that only serve libraries and that no app code constructs stand in
 * leftout/app/dispatch3/SwitchRunnable.java, and so do modes 9 and 10 (an AccessManager the tree
 * does not have) and 21 (VpnConnectionObservability emits the data path probe itself).)
 */
public final class SwitchRunnable implements Runnable {
    public final int dispatchMode;
    public final Object alpha;
    public final Object slotB;
    public final Object slotC;

    /**
     * The code comes last in the argument list, while the three objects go to alpha, slotB and
     * slotC in the order given.
     */
    public SwitchRunnable(Object first, Object second, Object third, int code) {
        this.dispatchMode = code;
        this.alpha = first;
        this.slotB = second;
        this.slotC = third;
    }

    @Override
    public final void run() {
        switch (this.dispatchMode) {
            case 7:
                // Mode 7 takes the database in alpha, the server list JSON in slotB and that
                // list's key in slotC. ConverterDispatcher(11) runs against the DAO's database in
                // a blocking call that finishes before the new row is built, so that step always
                // completes before the insert step starts.
                AppDatabase appDatabase = (AppDatabase) this.alpha;
                String listJson = (String) this.slotB;
                String listKey = (String) this.slotC;
                DBUtil.performBlocking((AppDatabase_Impl) appDatabase.cacheDao().first, false, true, new ConverterDispatcher(11));
                CacheBean[] beans = new CacheBean[1];
                // Each call stores exactly one row of type "server" (CacheBean keeps the type in
                // cacheKey, the list JSON in cacheValue and the list's key in cacheType), stamped
                // with the current wall-clock time in milliseconds.
                CacheBean bean = new CacheBean();
                bean.cacheKey = "server";
                bean.cacheValue = listJson;
                bean.cacheType = listKey;
                bean.expireTime = System.currentTimeMillis();
                beans[0] = bean;
                TaggedHolder cacheDao = appDatabase.cacheDao();
                // The one-element array goes with the same DAO to FunctionDispatcher(5) in a
                // second, separate blocking call on the database object taken from
                // cacheDao().first.
                DBUtil.performBlocking((AppDatabase_Impl) cacheDao.first, false, true, new FunctionDispatcher(5, cacheDao, beans));
                return;
            case 8:
                // Mode 8 takes the evaluator in alpha, the billing result in slotB and the queried
                // purchases in slotC. A finished evaluator ignores the result. An account switch
                // ends it as STALE without calling evaluate(). Otherwise state and flags are
                // updated and evaluate() runs, even after a failed query.
                PreflightEvaluator preflightEvaluator = (PreflightEvaluator) this.alpha;
                BillingResult billingResult = (BillingResult) this.slotB;
                List<Purchase> list = (List) this.slotC;
                int responseCode = billingResult.getResponseCode();
                // LEGACY_TO_LEGACY is the capability for which both the replacement token and the
                // tier-based ownedByUser test are computed below.
                PurchasePreflightCoordinator.ReplacementCapability replacementCapability = PurchasePreflightCoordinator.ReplacementCapability.LEGACY_TO_LEGACY;
                PurchasePreflightCoordinator.ReplacementCapability currentCapability = preflightEvaluator.replacement;
                TierResolver.Tier tier = preflightEvaluator.tier;
                String packageName = preflightEvaluator.packageName;
                PayManager payManager = preflightEvaluator.coordinator.billing;
                if (!preflightEvaluator.finished) {
                    if (!preflightEvaluator.isCurrentAccount()) {
                        preflightEvaluator.finish(PurchasePreflightPolicy.Decision.STALE);
                    } else {
                        // In Play Billing, a response code of 0 means OK. Any other code marks the
                        // local source FAILED and skips all purchase analysis, so the evaluator's
                        // flags keep whatever values they already had.
                        if (responseCode != 0) {
                            preflightEvaluator.localState = PurchasePreflightPolicy.SourceState.FAILED;
                        } else {
                            if (currentCapability == replacementCapability) {
                                preflightEvaluator.purchaseToken = PayManager.findReplacementToken(list, packageName, tier);
                            }
                            Purchase latestSubscription = null;
                            // This keeps the newest subscription according to
                            // PayManager.isNewerPurchase. Only whether one exists is used
                            // afterwards, to pick READY_WITH_SUB over READY_EMPTY.
                            for (Purchase candidate : list) {
                                if (PayManager.isSubscriptionPurchase(candidate) && (latestSubscription == null || PayManager.isNewerPurchase(candidate, latestSubscription))) {
                                    latestSubscription = candidate;
                                }
                            }
                            boolean hasSubscription = latestSubscription != null;
                            boolean hasActivePurchase = PayManager.findActivePurchase(list) != null;
                            // A subscription held by another account only counts when no active purchase was found.
                            boolean ownedByOther = false;
                            if (!hasActivePurchase) {
                                // The device id from the VPN settings is the account each
                                // subscription is checked against. The first subscription not
                                // owned by it sets the flag and stops the scan; an exhausted list
                                // leaves the flag false.
                                String accountId = VpnManager.getInstance().settings.deviceId;
                                Iterator<Purchase> iterator = list.iterator();
                                while (true) {
                                    if (iterator.hasNext()) {
                                        Purchase next = iterator.next();
                                        if (PayManager.isSubscriptionPurchase(next) && !PayManager.isOwnedBy(next, accountId)) {
                                            ownedByOther = true;
                                            break;
                                        }
                                    } else {
                                        ownedByOther = false;
                                        break;
                                    }
                                }
                            }
                            preflightEvaluator.ownedByOther = ownedByOther;
                            preflightEvaluator.localState = hasSubscription ? PurchasePreflightPolicy.SourceState.READY_WITH_SUB : PurchasePreflightPolicy.SourceState.READY_EMPTY;
                            boolean tierMismatch = false;
                            // A tier mismatch is only computed when a target package name is set
                            // and the active purchase has at least one product. Only that first
                            // product is compared with the target tier. For example, an empty
                            // target gives false whatever the purchases are.
                            if (!TextUtils.isEmpty(packageName)) {
                                Purchase activePurchase = PayManager.findActivePurchase(list);
                                tierMismatch = (activePurchase != null && activePurchase.getProducts() != null && !activePurchase.getProducts().isEmpty()) ? !PayManager.matchesTier(activePurchase.getProducts().get(0), packageName, tier) : false;
                            }
                            // For LEGACY_TO_LEGACY, ownedByUser is true only when all of these
                            // hold: a primary purchase with a first product exists, both that
                            // product and packageName are known plan ids, and the product does not
                            // match the tier. Any missing piece yields false.
                            if (currentCapability == replacementCapability) {
                                Purchase primaryPurchase = PayManager.findPrimaryPurchase(list);
                                preflightEvaluator.ownedByUser = (primaryPurchase == null || primaryPurchase.getProducts().isEmpty() || !AppUtils.isKnownPlanId(primaryPurchase.getProducts().get(0)) || !AppUtils.isKnownPlanId(packageName) || PayManager.matchesTier(primaryPurchase.getProducts().get(0), packageName, tier)) ? false : true;
                            } else if (currentCapability == PurchasePreflightCoordinator.ReplacementCapability.EXPLICIT_POLICY) {
                                // EXPLICIT_POLICY sets ownedByUser only when there is both a tier
                                // mismatch and a primary purchase.
                                preflightEvaluator.ownedByUser = (!tierMismatch || PayManager.findPrimaryPurchase(list) == null) ? false : true;
                            } else if (currentCapability == PurchasePreflightCoordinator.ReplacementCapability.CANCELLED_SAME_SUBSCRIPTION) {
                                // cancelSeen needs an active purchase and exactly one purchase in
                                // the list. That purchase must be in the purchased state (1), must
                                // not be auto-renewing, and its only product must be packageName;
                                // anything else gives false.
                                preflightEvaluator.cancelSeen = !hasActivePurchase ? false : (preflightEvaluator.ownedByOther || list.size() != 1 || list.get(0).getPurchaseState() != 1 || list.get(0).isAutoRenewing() || list.get(0).getProducts().size() != 1 || !list.get(0).getProducts().contains(packageName)) ? false : true;
                            }
                        }
                        preflightEvaluator.evaluate();
                    }
                }
                return;
            case 11:
                // Mode 11 runs slotC only while slotB is still, by identity, the request held in
                // the controller's session reference and the scope is valid. A held request with
                // an invalid scope resets the controller instead. A null or replaced request does
                // nothing, so a late callback neither runs nor resets newer state.
                AcquisitionController acquisitionController = (AcquisitionController) this.alpha;
                RequestContext requestContext = (RequestContext) this.slotB;
                Runnable runnable = (Runnable) this.slotC;
                ReferenceHolder referenceHolder = acquisitionController.sessionRef;
                boolean sameRequest = false;
                if (requestContext != null && referenceHolder.ref.get() == requestContext && acquisitionController.isScopeValid()) {
                    sameRequest = true;
                }
                if (sameRequest) {
                    runnable.run();
                    return;
                } else {
                    if (requestContext != null) {
                        if (referenceHolder.ref.get() == requestContext) {
                            acquisitionController.reset();
                            return;
                        }
                        return;
                    }
                    return;
                }
            case 12:
                // Mode 12 takes a holder in alpha whose handle is the controller, device bits in
                // slotB and attribution JSON in slotC. The controller's finish() is called on both
                // branches; saving and reporting happen only on a device match with an attributed
                // result.
                FlexHolder flexHolder = (FlexHolder) this.alpha;
                BitSetDelegate bitSetDelegate = (BitSetDelegate) this.slotB;
                JSONObject attribution = (JSONObject) this.slotC;
                AcquisitionController resolvingController = (AcquisitionController) flexHolder.handle;
                boolean matchesDevice = resolvingController.matchesDevice(bitSetDelegate);
                AcquisitionHelper acquisitionHelper = resolvingController.acquisitionHelper;
                if (matchesDevice && AttributionMatcher.isAttributed(attribution, bitSetDelegate)) {
                    Context context = resolvingController.context;
                    boolean saved = false;
                    // Only a valid attribution that has a non-empty context_id and a stored
                    // install key gets written. Any exception from the JSON copy or the write
                    // leaves saved false, and the flow still reaches finish().
                    if (attribution != null && AttributionMatcher.isValidAttribution(attribution, attribution.optString("firebase_app_instance_id", null))) {
                        try {
                            // Copying through toString leaves the caller's object untouched while
                            // raw_referrer and proof_token are stripped from the copy that gets
                            // stored.
                            JSONObject sanitized = new JSONObject(attribution.toString());
                            sanitized.remove("raw_referrer");
                            sanitized.remove("proof_token");
                            if (!sanitized.optString("context_id", "").isEmpty()) {
                                String installKey = InstallKeys.loadInstallKey(context);
                                if (installKey != null) {
                                    // commit() writes synchronously and its boolean result becomes
                                    // saved, so a failed write skips clearing and reporting. The
                                    // unverifiable key is removed in the same edit, and
                                    // local_debug is stored as false.
                                    saved = context.getApplicationContext().getSharedPreferences("acquisition_resolved_v1", Context.MODE_PRIVATE).edit().putString("context", sanitized.toString()).remove("unverifiable").putString("local_install_key", installKey).putBoolean("local_debug", false).commit();
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    // Pending acquisition data is cleared before the resolved acquisition is
                    // fetched. Reporting happens only when that fetch returns non-null.
                    if (saved) {
                        Context clearContext = resolvingController.context;
                        AcquisitionPayload.clearPending(clearContext);
                        Context resolveContext = resolvingController.context;
                        JSONObject resolvedAcquisition = AttributionReporter.getResolvedAcquisition(resolveContext);
                        if (resolvedAcquisition != null) {
                            acquisitionHelper.reportAttribution(resolvingController.context, resolvedAcquisition);
                        }
                    }
                    resolvingController.finish();
                } else {
                    resolvingController.finish();
                }
                return;
            case 15:
                // Mode 15 caches a non-null link result on the PurchaseLinkService together with
                // the current time; a null result leaves the earlier cache and its time as they
                // were. The listener is called in both cases, receiving
                // AcquisitionHelper.createEmpty() in place of null.
                OfferRequestCallback offerRequestCallback = (OfferRequestCallback) this.alpha;
                AcquisitionHelper linkResult = (AcquisitionHelper) this.slotB;
                LinkResolveListener linkResolveListener = (LinkResolveListener) this.slotC;
                if (linkResult != null) {
                    ((PurchaseLinkService) offerRequestCallback.payload).cachedOfferTags = linkResult;
                    ((PurchaseLinkService) offerRequestCallback.payload).cachedOfferTagsTime = System.currentTimeMillis();
                }
                linkResolveListener.onLinkResolved(linkResult == null ? AcquisitionHelper.createEmpty() : linkResult);
                return;
            case 19:
                // Mode 19 runs slotB on the calling thread, then posts the outcome to the signal's
                // background executor. On failure it posts DispatchTask(27) carrying the error; on
                // success it posts DispatchTask(28) carrying slotC. Only LinkageError and
                // RuntimeException are caught, so other Errors propagate and nothing is posted.
                CompletionSignal completionSignal = (CompletionSignal) this.alpha;
                Runnable task = (Runnable) this.slotB;
                Runnable onComplete = (Runnable) this.slotC;
                Executor startupExecutor = completionSignal.backgroundExecutor;
                try {
                    task.run();
                } catch (LinkageError | RuntimeException e) {
                    startupExecutor.execute(new DispatchTask(27, completionSignal, e));
                    return;
                }
                startupExecutor.execute(new DispatchTask(28, completionSignal, onComplete));
                return;
            case 20:
                // Mode 20 applies the chosen server only while the ServerGroupActivity is neither
                // finishing nor destroyed; otherwise it returns without touching the differ or the
                // adapter.
                CheckoutStateHolder checkoutStateHolder = (CheckoutStateHolder) this.alpha;
                HttpRequestBuilder httpRequestBuilder = (HttpRequestBuilder) this.slotB;
                HaloServer haloServer = (HaloServer) this.slotC;
                if (!((ServerGroupActivity) checkoutStateHolder.target).isFinishing() && !((ServerGroupActivity) checkoutStateHolder.target).isDestroyed()) {
                    RequestDeduplicator serverDiffer = ((ServerGroupActivity) checkoutStateHolder.target).serverDiffer;
                    // Under the differ's lock, the server's group is looked up by identity. The
                    // step stops if the differ is closed, the server has no group, or the entry
                    // still pending under that name is not this same group object. This way only
                    // the group currently pending is published.
                    synchronized (serverDiffer) {
                        NamedIdentitySet namedIdentitySet = (NamedIdentitySet) ((IdentityHashMap) httpRequestBuilder.serverMap).get(haloServer);
                        if (serverDiffer.closed || namedIdentitySet == null || ((LinkedHashMap) serverDiffer.pending).get(namedIdentitySet.name) != namedIdentitySet) {
                            return;
                        }
                        Iterator members = namedIdentitySet.identitySet.iterator();
                        // Each other member is passed with the chosen server to the callback, then
                        // the name moves from pending to published and points at the chosen
                        // server. For example, group {A, B, C} with B chosen calls the callback
                        // for A and for C. Adapter selection happens after the lock is released.
                        while (members.hasNext()) {
                            Object member = members.next();
                            if (member != haloServer) {
                                serverDiffer.callback.accept(haloServer, member);
                            }
                        }
                        ((LinkedHashMap) serverDiffer.pending).remove(namedIdentitySet.name);
                        ((LinkedHashMap) serverDiffer.published).put(namedIdentitySet.name, haloServer);
                    }
                    ((ServerGroupActivity) checkoutStateHolder.target).adapter.select(haloServer);
                    return;
                }
                return;
            case 22:
                OperationMarker operationMarker = (OperationMarker) this.alpha;
                String hostResult = (String) this.slotB;
                Context networkContext = (Context) this.slotC;
                // Gate flag, VPN state and active network id are read before taking the resolver
                // lock. Inside the lock, the result is stored with its network only if all of
                // these hold: the marker's generation and sequence are current, the gate is open,
                // no VPN is active, the tag equals the active network id, and isAsNumber accepts
                // it.
                NetworkHostResolver networkHostResolver = NetworkHostResolver.instance;
                boolean gateOpen = CountryRules.getInstance().canReloadSixtersData.get();
                boolean isVpnActive = NetworkHostResolver.isVpnActive(networkContext);
                String activeNetworkId = NetworkHostResolver.getActiveNetworkId(networkContext);
                synchronized (networkHostResolver) {
                    // Only cache the result if the lookup still belongs to the current network state.
                    if (operationMarker != null) {
                        if (operationMarker.generation == networkHostResolver.networkGeneration && operationMarker.id == networkHostResolver.sequence && gateOpen && !isVpnActive && operationMarker.tag.equals(activeNetworkId) && NetworkHostResolver.isAsNumber(hostResult)) {
                            networkHostResolver.cachedResult = hostResult;
                            networkHostResolver.cachedNetwork = activeNetworkId;
                        }
                    }
                }
                return;
            case 23:
                // Mode 23 uses compareAndSet so that only the first of all runnables sharing this
                // flag runs its two tasks, the dispatch task before the fallback. Every later run
                // finds the flag true and returns.
                AtomicBoolean atomicBoolean = (AtomicBoolean) this.alpha;
                DispatchRunnable dispatchRunnable = (DispatchRunnable) this.slotB;
                RemoteGateFallbackTask remoteGateFallbackTask = (RemoteGateFallbackTask) this.slotC;
                if (atomicBoolean.compareAndSet(false, true)) {
                    dispatchRunnable.run();
                    remoteGateFallbackTask.run();
                    return;
                }
                return;
        }
    }
}
