/*
 * Holds no logic, only a public enum of three kinds.
 */
package com.fenrivel.haloswan.ui.homeoffer;

public final class HomeOfferRecoveryPolicy {
    public enum Kind {
        GRACE,
        BILLING_RETRY,
        AUTO_RENEW_OFF
    }
}
