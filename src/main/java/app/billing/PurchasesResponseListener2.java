package app.billing;

import com.android.billingclient.api.BillingResult;

import java.util.List;

/** Callback for a billing result and its purchases. */
public interface PurchasesResponseListener2 {
    /**
     * Purchases arrive as a raw List, so implementations cast the elements themselves.
     */
    void onPurchasesResponse(final BillingResult result, final List purchases);
}
