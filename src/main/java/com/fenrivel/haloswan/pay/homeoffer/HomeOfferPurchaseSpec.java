package com.fenrivel.haloswan.pay.homeoffer;

/** Holds how a home offer purchase replaces the current subscription. */
public final class HomeOfferPurchaseSpec {

    public enum ReplacementPolicy {
        NONE,
        DEFERRED,
        PRORATED
    }
}
