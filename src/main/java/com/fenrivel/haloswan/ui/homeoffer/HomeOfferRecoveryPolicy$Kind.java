package com.fenrivel.haloswan.ui.homeoffer;

/**
 * Kinds of subscription recovery handled by the home offer.
 */
public enum HomeOfferRecoveryPolicy$Kind {
    GRACE,
    BILLING_RETRY,
    AUTO_RENEW_OFF
}
