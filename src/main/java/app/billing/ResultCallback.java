/*
 * Callback that receives a single BillingResult when an asynchronous billing step completes.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;

public interface ResultCallback {
    void onResult(BillingResult result);
}
