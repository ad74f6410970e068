package com.fenrivel.haloswan.pay;

/** What became of a checkout submission. */
public enum CheckoutSubmissionOutcome {
    NOT_CALLED,
    SDK_RETURNED,
    SUPPRESSED,
    UNKNOWN
}
