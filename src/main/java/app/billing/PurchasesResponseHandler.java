/*
 * Turns a purchases query into the app's Pro state. On error it reports a mapped outcome and logs
 * a failed restore. On success it first binds recent purchases to the identity's unclaimed
 * purchase request and hands the list to PayManager. It then sorts each purchase by device
 * ownership and eligibility, keeping the newest eligible owned purchase and the newest eligible
 * purchase overall. An owned winner grants Pro unless the device subscription cache lists no
 * active entry; otherwise an auto-renewing foreign winner grants it; anything else revokes Pro.
 * Restore failures are logged with a reason.
 */
package app.billing;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.pay.PayManager;
import com.fenrivel.haloswan.pay.link.PurchaseLinkService;
import app.callbacks.VpnAnalytics;
import app.auth.AuthManager;
import app.auth.SubscriptionInfo2;
import app.cache.CacheRecord;
import app.factory.HaloUtils;
import app.billing2.Identity;
import app.billing2.OfferStore;
import app.billing2.PurchaseRequest;
import app.pendinglink.SubscriptionCache;
import app.teltetor.VpnManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class PurchasesResponseHandler implements PurchasesResponseListener {
    public final PayManager owner;

    public PurchasesResponseHandler(PayManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {
        PayManager mgr = owner;
        Application ctx = mgr.application;
        // A null list throws here, before any processing.
        purchases.size();
        billingResult.toString();
        int resultCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        if (resultCode != 0) {
            // On error the outcome is built by ResponseMapper, passed to notifyResult, and also
            // logged when a restore is running.
            BillingOutcome err = ResponseMapper.mapResult(ctx, billingResult, 101);
            int errorCode = err.errorCode;
            String msg = err.message;
            err.describe();
            mgr.notifyResult(errorCode, msg);
            if (mgr.restoring) {
                VpnAnalytics.logRestorePurchaseFailure(resultCode + " " + debugMessage);
                return;
            }
        } else {
            // bind recent purchases to the unclaimed purchase request of this identity
            Identity fbRef = Identity.fromSession();
            if (fbRef != null) {
                OfferStore fbStore = OfferStore.getInstance(ctx);
                long fbNow = System.currentTimeMillis();
                // Only one unclaimed request is considered, looked up at the current time.
                PurchaseRequest fbBest = fbStore.findUnclaimed(fbRef, fbNow);
                if (fbBest != null) {
                    for (Object objPurchase : purchases) {
                        Purchase fbP = (Purchase) objPurchase;
                        if (fbP == null) continue;
                        // Only purchases in state 1 (PURCHASED) that have a non-empty token are
                        // bound.
                        if (fbP.getPurchaseState() != 1 || TextUtils.isEmpty(fbP.getPurchaseToken())) continue;
                        long fbAgeCap = 300000L;
                        // Purchases more than five minutes older than the request start are
                        // skipped. With a start of 1,000,000 ms, a purchase at 690,000 gives
                        // 990,000, which is less, so it is skipped; one at 710,000 is kept.
                        if (fbP.getPurchaseTime() + fbAgeCap < fbBest.startedAtMs) continue;
                        String fbSku = null;
                        if (fbP.getProducts() != null && !fbP.getProducts().isEmpty()) {
                            fbSku = (String) fbP.getProducts().get(0);
                        }
                        // The first product id is the key; purchases without one are skipped.
                        if (TextUtils.isEmpty(fbSku)) continue;
                        fbStore.attachPurchaseToken(fbSku, fbP.getPurchaseToken(), fbRef, fbNow);
                    }
                }
            }
            // Marks the query as no longer pending before the list is handled.
            mgr.queryPending = false;
            SwanApplication.getInstance().getClass();
            PayManager.handlePurchases(mgr, purchases);
            // One timestamp serves every expiry check in this pass.
            long msgId = System.currentTimeMillis();
            String selfId = VpnManager.getInstance().settings.deviceId;
            Purchase bestOwner = null;
            Purchase bestForeign = null;
            for (Object objPurchase : purchases) {
                Purchase p = (Purchase) objPurchase;
                AccountIdentifiers ids = p.getAccountIdentifiers();
                String obfAccountId = ids != null ? ids.getObfuscatedAccountId() : null;
                String obfProfileId = ids != null ? ids.getObfuscatedProfileId() : null;
                // Ownership comes from PayManager.isOwnedBy against the device id in the VPN
                // settings.
                boolean matchesCurrentDevice = PayManager.isOwnedBy(p, selfId);
                String judgedBy;
                // judgedBy names the identifier that decides ownership in the log: profile id
                // first, then "obf", else "legacy".
                if (!TextUtils.isEmpty(obfProfileId)) {
                    judgedBy = "profile";
                } else if (!TextUtils.isEmpty(obfAccountId)) {
                    judgedBy = "obf";
                } else {
                    judgedBy = "legacy";
                }
                // The first product id names the purchase in logs; an empty product list logs
                // "(empty)".
                String sku = p.getProducts().isEmpty() ? "(empty)" : (String) p.getProducts().get(0);
                boolean isEligible = false;
                // Eligible means purchased and acknowledged, and either auto-renewing or not
                // expired per HaloUtils at msgId. An acknowledged, auto-renewing purchase in
                // UNSPECIFIED_STATE is also eligible. Pending or unacknowledged purchases never
                // are.
                if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && p.isAcknowledged()) {
                    boolean isExpired = false;
                    if (!p.isAutoRenewing()) {
                        long purchaseTimeMillis = p.getPurchaseTime();
                        List<String> productIds = p.getProducts();
                        isExpired = HaloUtils.isSubscriptionExpired(productIds, msgId, purchaseTimeMillis);
                    }
                    isEligible = !isExpired;
                } else if (p.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE && p.isAcknowledged() && p.isAutoRenewing()) {
                    isEligible = true;
                }

                if (!matchesCurrentDevice) {
                    // purchase bound to another account or device: log it
                    FirebaseAnalytics analytics = VpnAnalytics.analytics;
                    Bundle paramsForeign = new Bundle();
                    paramsForeign.putString("sku", sku);
                    paramsForeign.putString("judged_by", judgedBy);
                    paramsForeign.putLong("has_obf_id", TextUtils.isEmpty(obfAccountId) ? 0L : 1L);
                    paramsForeign.putLong("has_profile_id", TextUtils.isEmpty(obfProfileId) ? 0L : 1L);
                    // The device match is recomputed from the raw identifiers for the log: selfId
                    // equals the account id, or "device:" plus selfId equals the profile id. An
                    // empty selfId logs 0.
                    boolean foreignMatchesCurrent = !TextUtils.isEmpty(selfId) && (selfId.equals(obfAccountId) || ("device:" + selfId).equals(obfProfileId));
                    paramsForeign.putLong("matches_current_device", foreignMatchesCurrent ? 1L : 0L);
                    VpnAnalytics.logPurchaseEvent(paramsForeign, "foreign_purchase_skipped");
                    // During a restore, purchased and acknowledged foreign purchases are still
                    // reported to the link service with the restore account and request ids,
                    // eligible or not.
                    if (mgr.restoring && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && p.isAcknowledged()) {
                        String pid = p.getProducts().size() > 0 ? p.getProducts().get(0) : "";
                        PurchaseLinkService.getInstance().onPurchaseUpdated(p.getPurchaseToken(), pid, mgr.restoreAccountId, mgr.restoreRequestId);
                    } else {
                        TextUtils.isEmpty(obfAccountId);
                        TextUtils.isEmpty(obfProfileId);
                    }
                    // The newest eligible purchase, as ordered by PayManager.isNewerPurchase, is
                    // kept.
                    if (isEligible && (bestForeign == null || PayManager.isNewerPurchase(p, bestForeign))) {
                        bestForeign = p;
                    }
                } else if (isEligible) {
                    p.getPurchaseState();
                    if (bestOwner == null || PayManager.isNewerPurchase(p, bestOwner)) {
                        bestOwner = p;
                    }
                    // Owned purchases compete here too, so bestForeign holds the newest eligible
                    // purchase of any ownership.
                    if (bestForeign == null || PayManager.isNewerPurchase(p, bestForeign)) {
                        bestForeign = p;
                    }
                    if (mgr.restoring && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && p.isAcknowledged()) {
                        String pidOwn = p.getProducts().size() > 0 ? p.getProducts().get(0) : "";
                        PurchaseLinkService.getInstance().onPurchaseUpdated(p.getPurchaseToken(), pidOwn, mgr.restoreAccountId, mgr.restoreRequestId);
                    }
                } else if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && p.isAcknowledged()) {
                    Objects.toString(p.getProducts());
                }
            }

            // An owned winner takes precedence; bestForeign is read only when no owned purchase
            // was eligible.
            if (bestOwner != null) {
                SubscriptionCache dbCache = SubscriptionCache.getInstance();
                ArrayList dbSubs = dbCache.getCachedSubscriptions();
                boolean anyActive = false;
                if (dbSubs != null) {
                    Iterator subIt = dbSubs.iterator();
                    while (subIt.hasNext()) {
                        Object subObj = subIt.next();
                        SubscriptionInfo2 s = (SubscriptionInfo2) subObj;
                        if (s != null && s.isActive()) {
                            anyActive = true;
                            break;
                        }
                    }
                } else {
                    // A null cache list counts as unknown: a listener that ignores its result is
                    // queued, and the owned purchase is still applied.
                    dbCache.enqueueListener(new EmptyPurchaseListConsumer());
                }
                // A cached list with no active entry overrides the owned purchase and revokes Pro.
                if (dbSubs != null && !anyActive) {
                    PayManager.revokePro(mgr);
                    if (mgr.restoring) {
                        VpnAnalytics.logRestorePurchaseFailure("device-subs cache says no active");
                    }
                } else {
                    CacheRecord rts = PayManager.toRecord(bestOwner, AuthManager.getInstance().currentGeneration());
                    // During a restore the record is pinned and hidden; otherwise it is neither.
                    rts.pinned = mgr.restoring;
                    rts.hidden = rts.pinned;
                    PayManager.applyOwnedPurchase(mgr, rts);
                }
            } else if (bestForeign != null) {
                // A foreign winner that won't auto-renew revokes Pro instead of granting it.
                if (!bestForeign.isAutoRenewing()) {
                    PayManager.revokePro(mgr);
                    if (mgr.restoring) {
                        VpnAnalytics.logRestorePurchaseFailure("foreign cancelled sub, no local PRO");
                    }
                } else {
                    CacheRecord fts = PayManager.toRecord(bestForeign, AuthManager.getInstance().currentGeneration());
                    // A grant from a foreign purchase is never pinned or hidden.
                    fts.pinned = false;
                    fts.hidden = false;
                    PayManager.applyPurchase(mgr, fts);
                }
            } else {
                // Reached when no purchase was eligible, which includes an empty list.
                PayManager.revokePro(mgr);
                if (mgr.restoring) {
                    VpnAnalytics.logRestorePurchaseFailure("purchases list 0 size");
                }
            }
            if (resultCode != 0) {
                if (mgr.restoring) {
                    VpnAnalytics.logRestorePurchaseFailure(resultCode + " " + debugMessage);
                }
            }
        }
    }
}
