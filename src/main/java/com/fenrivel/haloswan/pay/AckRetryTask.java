/*
 * Makes one more acknowledgement attempt for the listener's purchase, with the retry count raised
 * by one.
 */
package com.fenrivel.haloswan.pay;

class AckRetryTask implements Runnable {
    final PurchaseAckListener owner;

    AckRetryTask(PurchaseAckListener listener) {
        this.owner = listener;
    }

    @Override
    public void run() {
        BillingClientLifecycle.acknowledgePurchaseWithRetry(owner.lifecycle, owner.purchase, owner.retryCount + 1, owner.fromUserFlow);
    }
}
