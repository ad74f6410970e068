/*
 * Callback interface that receives a billing result together with its purchase list.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface PurchasesCallback {
    void onPurchases(BillingResult result, List purchases);
}
