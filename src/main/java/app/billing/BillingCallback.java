/*
 * Handles a BillingResult in one of two ways chosen by kind. Kind 0 treats target as a PayManager;
 * on the first successful result it marks initial sync done, reconnects, refreshes purchases and
 * resumes pending purchase-link work. Any other kind treats target as a HomeOfferLauncher. After
 * an eligibility check it records the response code. It ends the launch with BILLING_ERROR or
 * STALE_IDENTITY when billing or the activity is unavailable. Otherwise it queries the launcher's
 * subscription product and hands the reply to a CallbackTask.
 */
package app.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.fenrivel.haloswan.pay.PayManager;
import com.fenrivel.haloswan.pay.homeoffer.HomeOfferFailureDiagnostics;
import com.fenrivel.haloswan.pay.homeoffer.HomeOfferLaunchResult;
import com.fenrivel.haloswan.pay.link.PurchaseLinkService;

import app.offer.state.OfferStateStore;
import transport.CallbackTask;

import java.util.Collections;

public final class BillingCallback implements ResultCallback {
    public final int kind;
    public final Object target;

    public BillingCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onResult(BillingResult result) {
        HomeOfferLaunchResult.Status status;
        switch (kind) {
            case 0: {
                PayManager manager = (PayManager) target;
                // The initialSyncDone flag makes this block run once per manager; later successful
                // results do nothing here.
                if (result.getResponseCode() == 0 && !manager.initialSyncDone) {
                    manager.initialSyncDone = true;
                    manager.ensureConnected(new ConnectionReadyCallback(manager), false);
                    manager.refreshPurchases(true, null);
                    PurchaseLinkService.getInstance().resumePendingWork();
                }
                return;
            }
            default: {
                HomeOfferLauncher launcher = (HomeOfferLauncher) target;
                OfferStateStore store = launcher.analyticsLogger;
                if (!launcher.checkEligibility()) {
                    return;
                }
                try {
                    store.setBillingCode(result.getResponseCode());
                    PayManager manager = launcher.billing;
                    BillingClient client = manager.billingClient;
                    // Captured before the async query starts and passed to the CallbackTask
                    // together with the client.
                    int connVer = manager.clientGeneration;
                    // A nonzero response code, a missing client or a client that is not ready all
                    // end the launch as BILLING_ERROR.
                    if (result.getResponseCode() != 0 || client == null || !client.isReady()) {
                        status = HomeOfferLaunchResult.Status.BILLING_ERROR;
                        result.getResponseCode();
                        result.getDebugMessage();
                        launcher.completeWithStatus(status);
                        return;
                    }
                    if (launcher.resumedActivity() == null) {
                        status = HomeOfferLaunchResult.Status.STALE_IDENTITY;
                        store.setFailureReason("activity_unavailable");
                        launcher.completeWithStatus(status);
                        return;
                    }

                    // Only the launcher's single product is queried, typed as a subscription.
                    QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(launcher.analyticsSource.productId)
                        .setProductType("subs")
                        .build();

                    QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                        .setProductList(Collections.singletonList(product))
                        .build();

                    // The product-query stage is recorded in the store before the query is sent.
                    store.setStage(HomeOfferFailureDiagnostics.Stage.PRODUCT_QUERY);

                    client.queryProductDetailsAsync(params, new CallbackTask(launcher, client, connVer, 2));
                } catch (RuntimeException e) {
                    // Runtime failures while recording state or building and sending the query are
                    // reported as an internal error labelled query instead of escaping onResult.
                    launcher.onInternalError(e, "query");
                }
                return;
            }
        }
    }
}
