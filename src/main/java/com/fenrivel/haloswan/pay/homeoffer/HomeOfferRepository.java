package com.fenrivel.haloswan.pay.homeoffer;

/** Holds the outcomes of a home offer request. */
public final class HomeOfferRepository {

    public enum Status {
        SUCCESS,
        NO_IDENTITY,
        STALE_IDENTITY,
        BACKOFF,
        FAILURE
    }
}
