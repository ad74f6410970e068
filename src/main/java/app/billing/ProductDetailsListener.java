/*
 * Handles the Play Billing answer to a product-details query and publishes the catalogue state on
 * the shared PayManager. A listener built with a non-zero request token only forwards the answer
 * to PayManager.deliverProductDetails, and only while its connectionId still equals
 * payManager.clientGeneration. A listener with token 0 applies the answer itself. On an OK answer
 * with products it builds a map keyed by product id, derives subscription info from it, stores
 * that in CountryRules and in the "subscriptionPrefs" preferences, then publishes the list and
 * map. On any failure or empty list it clears that state, and both paths end with notifyResult.
 */
package app.billing;

import android.content.SharedPreferences;
import android.os.Bundle;

import app.callbacks.VpnAnalytics;
import app.prefs.SubscriptionPriceWriter;
import app.teltetor.CountryRules;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.pay.PayManager;
import com.fenrivel.haloswan.ui.model.SubscriptionInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Google Play Billing ProductDetails 查詢回呼。
 */
public final class ProductDetailsListener implements ProductDetailsResponseListener {
    public final PayManager payManager;
    public final int connectionId;
    public final long requestToken;

    /**
     * Token 0 selects the direct-handling path in onProductDetailsResponse rather than
     * deliverProductDetails.
     */
    public ProductDetailsListener(PayManager payManager) {
        this(payManager, 0, 0L);
    }

    /** A listener for one catalogue query: its answer goes through PayManager.deliverProductDetails. */
    public ProductDetailsListener(PayManager payManager, int connectionId, long requestToken) {
        this.payManager = payManager;
        this.connectionId = connectionId;
        this.requestToken = requestToken;
    }

    @Override
    public final void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult resultList) {
        List<ProductDetails> details = null;
        // A null result returns before any notification, so observers hear nothing for it.
        if (result == null) {
            return;
        }
        // The answer of a catalogue query is dropped when the client was replaced; otherwise the
        // manager applies it only while the query is still the current one.
        if (requestToken != 0L) {
            if (connectionId == payManager.clientGeneration) {
                payManager.deliverProductDetails(requestToken, result,
                        resultList == null ? Collections.emptyList() : resultList.getProductDetailsList());
            }
            // Both outcomes of the token path return here, so its answer never reaches the field
            // updates below.
            return;
        }
        if (resultList != null) {
            details = resultList.getProductDetailsList();
        }
        // The product list may be null even on success; normalizing it to empty lets the isEmpty
        // check below run without a null check.
        if (details == null) {
            details = Collections.emptyList();
        }

        int responseCode = result.getResponseCode();
        String responseMessage = result.getDebugMessage();
        // Joins code and debug message with a space, e.g. code 6 with message "x" gives "6 x",
        // which is logged as error_msg.
        String failureReason = responseCode + " " + responseMessage;

        // Stays 0 only for USER_CANCELED (1), which skips notifyState and ends with
        // notifyResult(0, "").
        int updateType = 0;

        // Any non-OK code clears the loaded flag, plan selection, query time and both published
        // collections before reporting, so nothing from an earlier successful query stays visible.
        if (responseCode != 0) {
            payManager.productsLoaded = false;
            payManager.selectedPlan = -1;
            payManager.productsQueriedAt = 0L;
            payManager.productDetails.setValue(Collections.emptyMap());
            payManager.productDetailsList.setValue(Collections.emptyList());
            switch (responseCode) {
                case 1:
                    break;
                // ERROR (6) and every unlisted code map to update type 6, while
                // FEATURE_NOT_SUPPORTED (-2) maps to 18; each sends the debug message to
                // notifyState and logs the query failure.
                case 6:
                    updateType = 6;
                    payManager.notifyState(updateType, responseMessage);
                    FirebaseAnalytics firebaseAnalytics = VpnAnalytics.analytics;
                    Bundle b2 = new Bundle();
                    b2.putString("error_msg", failureReason);
                    VpnAnalytics.logPurchaseEvent(b2, "vpn_pay_query_sku_fail");
                    break;
                case -2:
                    updateType = 18;
                    payManager.notifyState(updateType, responseMessage);
                    FirebaseAnalytics firebaseAnalytics2 = VpnAnalytics.analytics;
                    Bundle b22 = new Bundle();
                    b22.putString("error_msg", failureReason);
                    VpnAnalytics.logPurchaseEvent(b22, "vpn_pay_query_sku_fail");
                    break;
                default:
                    updateType = 6;
                    payManager.notifyState(updateType, responseMessage);
                    FirebaseAnalytics firebaseAnalytics3 = VpnAnalytics.analytics;
                    Bundle b23 = new Bundle();
                    b23.putString("error_msg", failureReason);
                    VpnAnalytics.logPurchaseEvent(b23, "vpn_pay_query_sku_fail");
                    break;
            }
        } else {
            if (!details.isEmpty()) {
                // Keyed by product id, so if two entries share an id the later one replaces the
                // earlier.
                HashMap detailsMap = new HashMap();
                for (ProductDetails product : details) {
                    detailsMap.put(product.getProductId(), product);
                    product.toString();
                }
                SubscriptionInfo subInfo = payManager.buildSubscriptionInfo(detailsMap);
                // The query time is stored before the writer is built so the preferences and the
                // field hold the same timestamp.
                payManager.productsQueriedAt = System.currentTimeMillis();
                CountryRules countryRules = CountryRules.getInstance();
                // The subscription is published while holding the CountryRules instance's monitor.
                synchronized (countryRules) {
                    countryRules.subscription = subInfo;
                }
                SharedPreferences prefsF = SwanApplication.appContext.getSharedPreferences("subscriptionPrefs", 0);
                long timestampF = payManager.productsQueriedAt;
                SubscriptionPriceWriter writer = new SubscriptionPriceWriter(subInfo, timestampF);
                SharedPreferences.Editor editor = prefsF.edit();
                // The writer fills the editor; apply() then commits the prices to disk
                // asynchronously.
                writer.accept(editor);
                editor.apply();
                payManager.productDetailsList.setValue(details);
                payManager.productDetails.setValue(detailsMap);
                payManager.productsLoaded = true;
                // Products are marked loaded and the default plan selected only after both
                // collections are published.
                payManager.selectedPlan = payManager.defaultPlan;
                updateType = 5;
                payManager.notifyState(updateType, "");
                details.size();
                detailsMap.size();
                FirebaseAnalytics firebaseAnalytics4 = VpnAnalytics.analytics;
                VpnAnalytics.logPurchaseEvent(new Bundle(), "vpn_pay_query_sku_success");
            } else {
                // An OK answer with no products is reported as update type 6 with an empty
                // message, then the same state is cleared as on failure.
                updateType = 6;
                payManager.notifyState(updateType, "");
                payManager.productsLoaded = false;
                payManager.selectedPlan = -1;
                payManager.productsQueriedAt = 0L;
                payManager.productDetails.setValue(Collections.emptyMap());
                payManager.productDetailsList.setValue(Collections.emptyList());
                FirebaseAnalytics firebaseAnalytics5 = VpnAnalytics.analytics;
                VpnAnalytics.logPurchaseEvent(new Bundle(), "vpn_pay_query_sku_success");
            }
        }
        // Every path that reaches here sends the chosen update type, e.g. 5 on success, to
        // notifyResult.
        payManager.notifyResult(updateType, "");
    }
}
