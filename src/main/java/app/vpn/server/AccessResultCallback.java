/*
 * Reduces a Play Billing purchases query result to three flags and forwards them to onGrantResult,
 * together with the grant parameters captured at construction.
 */
package app.vpn.server;

import com.android.billingclient.api.BillingResult;

import java.util.List;

import app.billing.PurchasesResponseListener2;
import com.fenrivel.haloswan.pay.access.VpnAccessGrantManager;

public final class AccessResultCallback implements PurchasesResponseListener2 {
    public final VpnAccessGrantManager access;
    public final long version;
    public final String sku;
    public final long expiry;
    public final long grantTime;
    public final String orderId;

    public AccessResultCallback(VpnAccessGrantManager access, long version, String sku, long expiry, long grantTime, String orderId) {
        this.access = access;
        this.version = version;
        this.sku = sku;
        this.expiry = expiry;
        this.grantTime = grantTime;
        this.orderId = orderId;
    }

    @Override
    public final void onPurchasesResponse(BillingResult billingResult, List purchases) {
        VpnAccessGrantManager manager = access;
        // Code 0 is the billing library's OK; a null result counts as not OK.
        boolean responseOk = billingResult != null && billingResult.getResponseCode() == 0;
        boolean hasList = purchases != null;
        // A null list gives hasList false and listEmpty false, an empty list gives true and true,
        // and a non-empty list gives true and false.
        boolean listEmpty = purchases != null && purchases.isEmpty();
        manager.onGrantResult(version, sku, expiry, grantTime, orderId, responseOk, hasList, listEmpty);
    }
}
