/*
 * Handles the Play Billing result of acknowledging a purchase. On success the first response for a
 * purchase token marks the payment data as acknowledged, logs analytics and passes the data on for
 * post-purchase handling, while a repeat response for the same token stops there. Retryable error
 * codes are tried again on the main handler with exponential backoff, up to three retries. Any
 * other error is logged to analytics as a failure. Both success and final failure post a status
 * event and send the payment data.
 */
package com.fenrivel.haloswan.pay;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.SwanApplication;

import logging.AppLogger;

import payment.PayData;

import analytics.AnalyticsTracker;

class PurchaseAckListener implements AcknowledgePurchaseResponseListener {
    final BillingClientLifecycle lifecycle;
    final Purchase purchase;
    final boolean fromUserFlow;
    final String purchaseToken;
    /**
     * Number of retries already made; 0 for the first attempt.
     */
    final int retryCount;

    PurchaseAckListener(BillingClientLifecycle lifecycle, Purchase purchase, boolean fromUserFlow, String purchaseToken, int retryCount) {
        this.lifecycle = lifecycle;
        this.purchase = purchase;
        this.fromUserFlow = fromUserFlow;
        this.purchaseToken = purchaseToken;
        this.retryCount = retryCount;
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        int code = billingResult.getResponseCode();
        String debugMsg = billingResult.getDebugMessage();
        String errMsg = code + " " + debugMsg;
        AppLogger.log("BillingLifecycle", "acknowledgePurchase: " + errMsg);

        PayData payData = BillingClientLifecycle.buildPaymentData(lifecycle, purchase);
        String msg;
        String statusMessage;
        int eventType;

        if (code == BillingClient.BillingResponseCode.OK) {
            payData.acknowledged = true;
            payData.status = 1;
            payData.fromUserAction = fromUserFlow;
            // Only the first acknowledgement for a token continues.
            if (!BillingClientLifecycle.getPendingAckTokens(lifecycle).add(purchaseToken)) {
                if (SwanApplication.getInstance().isDebug()) {
                    AppLogger.log("BillingLifecycle", "[ACK_DEBUG] acknowledgeSuccess duplicate, skip purchaseToken=" + purchaseToken.substring(0, Math.min(20, purchaseToken.length())) + "...");
                }
                // A duplicate returns before the status is posted and before the payment data is
                // sent.
                return;
            }
            if (SwanApplication.getInstance().isDebug()) {
                AppLogger.log("BillingLifecycle", "[ACK_DEBUG] acknowledgeSuccess, fromUserFlow=" + fromUserFlow + " -> payData.fromUserAction=" + payData.fromUserAction);
            }
            msg = purchase.getProducts() + "确认购买成功";
            statusMessage = "";
            eventType = 9;
            AnalyticsTracker.onAcknowledgeSuccess(payData.orderId);
            BillingClientLifecycle.handleAfterPurchase(lifecycle, payData);
        } else if (retryCount < 3 && BillingClientLifecycle.isRetryableResponseFor(code)) {
            // The delay doubles with each retry: retryCount 0, 1 and 2 wait 2000, 4000 and 8000
            // ms, and at 3 the error is treated as final.
            long delayMs = (long) Math.pow(2, retryCount) * 2000L;
            AppLogger.log("BillingLifecycle", "acknowledgePurchase: 超时/网络错误，" + delayMs / 1000 + "s 后重试 (" + (retryCount + 1) + "/3)");
            // The task builds a new listener with the count raised by one, and this call returns
            // without posting a status.
            BillingClientLifecycle.getMainHandler(lifecycle).postDelayed(new AckRetryTask(this), delayMs);
            return;
        } else {
            statusMessage = BillingClientLifecycle.getApplication(lifecycle).getString(R.string.pay_purchase_failed) + " " + debugMsg;
            msg = purchase.getProducts() + "确认购买失败 " + debugMsg;
            eventType = 10;
            AnalyticsTracker.onAcknowledgeFailure(payData.orderId, errMsg);
        }
        // Only success and final failure reach this point, with event type 9 or 10 respectively.
        BillingClientLifecycle.postStatusWithMessageFor(lifecycle, eventType, statusMessage, msg);
        BillingClientLifecycle.sendPaymentDataFor(lifecycle, payData);
    }
}
