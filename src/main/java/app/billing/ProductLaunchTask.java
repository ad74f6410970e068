/*
 * Handles the product details response for a home offer launch and, if every guard still holds,
 * launches the purchase flow for the single matching product. Guards run in this order: launcher
 * eligibility, the same client and generation as the query, an OK code, a resumed activity with an
 * unchanged identity, an ALLOW preflight, unchanged auth state, and a preflight under one minute
 * old. Each failed guard completes the launcher with a status. The exception is the eligibility
 * checks, which return silently.
 */
package app.billing;

import android.os.SystemClock;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.fenrivel.haloswan.pay.PayManager;
import com.fenrivel.haloswan.pay.PurchasePreflightPolicy;
import com.fenrivel.haloswan.pay.homeoffer.HomeOfferFailureDiagnostics;
import com.fenrivel.haloswan.pay.homeoffer.HomeOfferLaunchResult;

import java.util.Collections;

import app.auth.AuthCallback;
import app.auth.AuthManager;
import app.billing2.HomeOfferSpec;
import app.billing2.Identity;
import app.offer.state.OfferStateStore;

public final class ProductLaunchTask implements Runnable {
    public final HomeOfferLauncher controller;

    public final BillingClient client;
    public final int requestId;
    public final BillingResult result;
    public final QueryProductDetailsResult details;

    public ProductLaunchTask(
            HomeOfferLauncher controller,
            BillingClient client,
            int requestId,
            BillingResult result,
            QueryProductDetailsResult details) {
        this.controller = controller;
        this.client = client;
        this.requestId = requestId;
        this.result = result;
        this.details = details;
    }

    @Override
    public void run() {
        final HomeOfferLauncher controller = this.controller;
        final HomeOfferSpec spec = controller.analyticsSource;
        final OfferStateStore logger = controller.analyticsLogger;
        if (!controller.checkEligibility()) {
            return;
        }
        // A response for a replaced client or an older generation is reported as a billing error
        // rather than launched.
        if (client != controller.billing.billingClient || requestId != controller.billing.clientGeneration) {
            controller.completeWithStatus(HomeOfferLaunchResult.Status.BILLING_ERROR);
            return;
        }
        BillingResult result = this.result;
        // The code is logged before it is checked, so diagnostics hold it for failures too.
        logger.setBillingCode(result.getResponseCode());
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            result.getResponseCode();
            String debugMessage = result.getDebugMessage();
            controller.completeWithStatus(HomeOfferLaunchResult.Status.BILLING_ERROR);
            return;
        }
        AppCompatActivity activity = controller.resumedActivity();
        if (activity == null || !spec.identity.equals(Identity.fromSession())) {
            controller.completeWithStatus(HomeOfferLaunchResult.Status.STALE_IDENTITY);
            return;
        }
        final PreflightResult preflight = controller.preflightResult;
        // Any decision other than ALLOW ends as STALE_IDENTITY, the same status as an identity
        // change.
        if (preflight.decision != PurchasePreflightPolicy.Decision.ALLOW) {
            controller.completeWithStatus(HomeOfferLaunchResult.Status.STALE_IDENTITY);
            return;
        }
        AuthManager authManager = AuthManager.getInstance();
        if (authManager.currentGeneration() != preflight.userId
                || authManager.isLoggedIn() != preflight.signedIn) {
            controller.completeWithStatus(HomeOfferLaunchResult.Status.STALE_IDENTITY);
            return;
        }
        // The preflight decision is only trusted for one minute.
        final long age = SystemClock.elapsedRealtime() - preflight.timestamp;
        // Example: a preflight taken 61000 ms ago gives age 61000 and fails; a timestamp later
        // than now gives a negative age and fails too.
        if (age < 0L || age > 60_000L) {
            controller.completeWithStatus(HomeOfferLaunchResult.Status.STALE_IDENTITY);
            return;
        }
        // Runtime failures during matching or launch go to onInternalError with the label "launch"
        // instead of escaping the task.
        try {
            logger.setStage(HomeOfferFailureDiagnostics.Stage.PRODUCT_MATCH);
            final QueryProductDetailsResult details = this.details;
            ProductDetails matched = null;
            // A null details result is treated as an empty list, which ends in
            // PRODUCT_UNAVAILABLE.
            for (final ProductDetails candidate : (details != null ? details.getProductDetailsList() : Collections.<ProductDetails>emptyList())) {
                if (!spec.planId.equals(candidate.getProductId())) {
                    continue;
                }
                // Two products with the plan's id are ambiguous; the launch stops at the second
                // match instead of picking one.
                if (matched != null) {
                    logger.setFailureReason("product_ambiguous");
                    controller.completeWithStatus(HomeOfferLaunchResult.Status.PRODUCT_UNAVAILABLE);
                    return;
                }
                matched = candidate;
            }
            if (matched == null) {
                controller.completeWithStatus(HomeOfferLaunchResult.Status.PRODUCT_UNAVAILABLE);
                return;
            }
            // Checked again because the launcher may have been completed while the response was
            // processed.
            if (!controller.checkEligibility()) {
                return;
            }
            final PayManager billing = controller.billing;

            final AuthCallback callback = new AuthCallback(controller, 7);
            PayManager.launchOffer(billing, activity, controller.analyticsSource, matched, controller.analyticsLogger, callback);
        } catch (RuntimeException err) {
            controller.onInternalError(err, "launch");
        }
    }
}
