package com.fenrivel.haloswan.pay.homeoffer;

/** Holds the outcomes of a home offer purchase launch. */
public final class HomeOfferLaunchResult {

    public enum Status {
        LAUNCHED,
        INVALID_SPEC,
        PRODUCT_UNAVAILABLE,
        STALE_IDENTITY,
        BILLING_ERROR
    }
}
