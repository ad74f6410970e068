/*
 * Receives Play Billing purchase updates and turns them into PayManager notifications,
 * offer-checkout events and analytics. An update arriving while a non-negative
 * payManager.purchaseGeneration differs from AuthManager's current generation only acknowledges
 * completed purchases and resets the flow. Otherwise it reports cancellation, pending or failure
 * for an unclaimed offer request from OfferStore, prunes stored offer contexts on failure and maps
 * the response through ResponseMapper. Each response code then ends in one notifyResult call, with
 * failures reported to VpnAnalytics. On success, purchase tokens are attached to stored offers
 * before the purchases go to PayManager.processPurchases.
 */
package app.billing;

import android.text.TextUtils;

import app.auth.AuthManager;
import checkout.CacheEntry;
import app.billing2.Identity;
import app.billing2.OfferStore;
import app.billing2.PurchaseFilter;
import app.billing2.PurchaseRequest;
import app.callbacks.VpnAnalytics;
import app.teltetor.VpnManager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.eventbus.HomeOfferCheckoutResultEvent;
import com.fenrivel.haloswan.pay.PayManager;
import com.fenrivel.haloswan.pay.PurchaseFailureDiagnostics;

import java.util.ArrayList;
import java.util.List;

import pay.model.CheckoutResult;
import org.greenrobot.eventbus.EventBus;

/**
 * Google Play Billing 購買更新回呼。
 */
public final class PurchaseUpdateListener implements PurchasesUpdatedListener {
    public final PayManager payManager;

    public PurchaseUpdateListener(PayManager payManager) {
        this.payManager = payManager;
    }

    @Override
    public final void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A negative generation turns the stale-session check off.
        long g = payManager.purchaseGeneration;
        if (g >= 0L && g != AuthManager.getInstance().currentGeneration()) {
            // Update belongs to an earlier session: only acknowledge completed purchases.
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                        // Only purchased, unacknowledged items are acknowledged; g is passed along
                        // and ownership is checked against this device's id.
                        payManager.acknowledgePurchase(purchase, 0, false,
                                PayManager.isOwnedBy(purchase, VpnManager.getInstance().settings.deviceId), g);
                    }
                }
            }
            // The flow is reset even when the stale update carried no purchases.
            payManager.resetPurchaseFlow();
            return;
        }
        int i = billingResult.getResponseCode();
        String reason = billingResult.getDebugMessage();
        Identity identity = Identity.fromSession();
        PurchaseRequest claimedReq = null;
        if (identity != null) {
            OfferStore store = OfferStore.getInstance(payManager.application);
            // An unclaimed offer request is looked up only when a session identity exists; the
            // lookup uses the current time.
            claimedReq = store.findUnclaimed(identity, System.currentTimeMillis());
        }
        if (claimedReq != null) {
            // USER_CANCELED (1) posts a CANCELLED checkout result for the claimed request.
            if (i == 1) {
                com.bumptech.glide.d_2.p(
                        "vpn_in_app_purchase_cancelled", claimedReq, "user_cancelled", i);
                EventBus.getDefault().post(new CheckoutResult(claimedReq.requestId,
                        HomeOfferCheckoutResultEvent.Status.CANCELLED));
            } else if (i == 0 && purchases != null) {
                for (Purchase p : purchases) {
                    if (p != null && p.getPurchaseState() == Purchase.PurchaseState.PENDING
                            && p.getProducts() != null && p.getProducts().contains(claimedReq.targetProductId)) {
                        com.bumptech.glide.d_2.p(
                                "vpn_in_app_purchase_fail", claimedReq, "pending", i);
                        EventBus.getDefault().post(new CheckoutResult(claimedReq.requestId,
                                HomeOfferCheckoutResultEvent.Status.PENDING));
                        break;
                    }
                }
            } else if (i != 0) {
                com.bumptech.glide.d_2.p(
                        "vpn_in_app_purchase_fail", claimedReq, "purchase_error", i);
                EventBus.getDefault().post(new CheckoutResult(claimedReq.requestId,
                        HomeOfferCheckoutResultEvent.Status.FAILED));
            }
        }
        // On any failure, contexts matching PurchaseFilter(id, 0) are removed; the load, filter
        // and save run under the store's monitor so another update cannot interleave between them.
        if (i != 0) {
            PayManager pm3 = payManager;
            Identity id = Identity.fromSession();
            if (id != null) {
                OfferStore offerStore = OfferStore.getInstance(pm3.application);
                synchronized (offerStore) {
                    ArrayList<PurchaseRequest> items = offerStore.loadContexts(System.currentTimeMillis());
                    items.removeIf(new PurchaseFilter(id, 0));
                    offerStore.saveContexts(items);
                }
            }
        }
        // The checkout analytics entry is kept for OK, SERVICE_UNAVAILABLE (2),
        // SERVICE_DISCONNECTED (-1), NETWORK_ERROR (12) and SERVICE_TIMEOUT (-3); any other code
        // clears it.
        if (i != 0 && i != 2 && i != -1 && i != 12 && i != -3) {
            try {
                clearAnalyticsSubscription();
            } catch (Throwable e) {
                // Clearing the checkout analytics is best-effort.
            }
        }
        // The mapped outcome supplies the error code and message for the generic failure branches
        // and the description sent with each failure report.
        BillingOutcome mapped = ResponseMapper.mapResult(payManager.application, billingResult, 16);
        String failureType = mapped.describe();
        int errorCode = mapped.errorCode;
        String message = mapped.message;
        ResponseMapper.subResponseCodeName(mapped.subResponseCode);

        mapped.describe();

        if (i != 0) {
            if (reason != null && !reason.contains("DF-DFERH")) {
                reason.contains("DFERH");
            }
            if (reason != null) {
                reason.contains("Obfuscated profile id cannot be set without obfuscated account id");
            }
        }

        if (purchases != null) {
            purchases.size();
        }

        // SERVICE_TIMEOUT (-3) and NETWORK_ERROR (12) both report code 102 with the timeout text,
        // and unlike the other branches also call notifyState.
        if (i == -3 || i == 12) {
            String str = payManager.application.getString(R.string.pay_purchase_timeout);
            payManager.notifyState(102, str);
            payManager.notifyResult(102, str);
            VpnAnalytics.reportPurchaseFailure(failureType, PurchaseFailureDiagnostics.Stage.PURCHASE_UPDATE, i);
            return;
        }

        switch (i) {
            // SERVICE_DISCONNECTED (-1) reports code 100 with the disconnection text.
            case -1:
                String str2 = payManager.application.getString(R.string.pay_google_service_disconnection);
                payManager.notifyResult(100, str2);
                VpnAnalytics.reportPurchaseFailure(failureType, PurchaseFailureDiagnostics.Stage.PURCHASE_UPDATE, i);
                return;
            default:
                switch (i) {
                    case 0:
                        // An OK update without a purchase list still marks the purchase completed
                        // and passes null to processPurchases, with result 17 and an empty
                        // message.
                        if (purchases == null) {
                            payManager.notifyResult(17, "");
                            payManager.purchaseCompleted = true;
                            SwanApplication.getInstance().getClass();
                            PayManager.processPurchases(payManager, null);
                            return;
                        }
                        String str3 = payManager.application.getString(R.string.pay_wait);
                        payManager.notifyResult(17, str3);
                        payManager.purchaseCompleted = true;
                        SwanApplication.getInstance().getClass();
                        PayManager pm2 = payManager;
                        Identity idCopy = Identity.fromSession();
                        if (idCopy != null) {
                            OfferStore offerStoreCopy = OfferStore.getInstance(pm2.application);
                            long nowTimeCopy = System.currentTimeMillis();
                            for (Purchase purchaseRef : purchases) {
                                // Only purchased entries with a non-empty token are linked to an
                                // offer.
                                if (purchaseRef == null || purchaseRef.getPurchaseState() != Purchase.PurchaseState.PURCHASED
                                        || TextUtils.isEmpty(purchaseRef.getPurchaseToken())) {
                                    continue;
                                }
                                // The pending product id takes precedence; without it the
                                // purchase's first product is used, and if neither exists no token
                                // is attached.
                                String targetProductId = pm2.pendingProductId;
                                if (TextUtils.isEmpty(targetProductId)
                                        && purchaseRef.getProducts() != null
                                        && !purchaseRef.getProducts().isEmpty()) {
                                    targetProductId = purchaseRef.getProducts().get(0);
                                }
                                if (!TextUtils.isEmpty(targetProductId)) {
                                    offerStoreCopy.attachPurchaseToken(targetProductId, purchaseRef.getPurchaseToken(), idCopy, nowTimeCopy);
                                }
                            }
                        }
                        // Purchases reach processPurchases only after their tokens have been
                        // attached to stored offers.
                        PayManager.processPurchases(payManager, purchases);
                        return;
                    case 1:
                        // USER_CANCELED (1) reports code 15 and is not sent to analytics as a
                        // failure.
                        payManager.notifyResult(15, "");
                        return;
                    case 2:
                        // Codes 2, 3, 4, 5, 8 and any unlisted code report the mapped error code
                        // and message and then a failure record.
                        payManager.notifyResult(errorCode, message);
                        VpnAnalytics.reportPurchaseFailure(failureType, PurchaseFailureDiagnostics.Stage.PURCHASE_UPDATE, i);
                        return;
                    case 3:
                        payManager.notifyResult(errorCode, message);
                        VpnAnalytics.reportPurchaseFailure(failureType, PurchaseFailureDiagnostics.Stage.PURCHASE_UPDATE, i);
                        return;
                    case 4:
                        payManager.notifyResult(errorCode, message);
                        VpnAnalytics.reportPurchaseFailure(failureType, PurchaseFailureDiagnostics.Stage.PURCHASE_UPDATE, i);
                        return;
                    case 5:
                        payManager.notifyResult(errorCode, message);
                        VpnAnalytics.reportPurchaseFailure(failureType, PurchaseFailureDiagnostics.Stage.PURCHASE_UPDATE, i);
                        return;
                    case 7:
                        // ITEM_ALREADY_OWNED (7) leaves the inner switch and reports the mapped
                        // error code with the already-owned text.
                        break;
                    case 8:
                        payManager.notifyResult(errorCode, message);
                        VpnAnalytics.reportPurchaseFailure(failureType, PurchaseFailureDiagnostics.Stage.PURCHASE_UPDATE, i);
                        return;
                    default:
                        payManager.notifyResult(errorCode, message);
                        VpnAnalytics.reportPurchaseFailure(failureType, PurchaseFailureDiagnostics.Stage.PURCHASE_UPDATE, i);
                        return;
                }
                String str4 = payManager.application.getString(R.string.pay_already_own_item);
                payManager.notifyResult(errorCode, str4);
                VpnAnalytics.reportPurchaseFailure(failureType, PurchaseFailureDiagnostics.Stage.PURCHASE_UPDATE, i);
                return;
        }
    }

    /**
     * Takes the current subscription entry and sets the field to null under the holder's lock,
     * then hands the taken entry, possibly null, to a background task. Nothing happens when
     * CheckoutStore.INSTANCE is null.
     */
    private void clearAnalyticsSubscription() {
        CheckoutStore holder = CheckoutStore.INSTANCE;
        if (holder != null) {
            CacheEntry finalEntry;
            synchronized (holder.lock) {
                finalEntry = holder.currentSubscription;
                holder.currentSubscription = null;
            }
            BackgroundExecutor.execute(new ClearAnalyticsTask(holder, finalEntry, 0));
        }
    }
}
