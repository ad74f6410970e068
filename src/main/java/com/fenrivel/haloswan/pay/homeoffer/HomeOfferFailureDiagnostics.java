package com.fenrivel.haloswan.pay.homeoffer;

/** Holds the stages of a home offer purchase at which a failure is reported. */
public final class HomeOfferFailureDiagnostics {

    public enum Stage {
        PREFLIGHT,
        REVALIDATION,
        PRICE_QUERY,
        BILLING_READY,
        PRODUCT_QUERY,
        PRODUCT_MATCH
    }
}
