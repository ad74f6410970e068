package com.fenrivel.haloswan.pay.homeoffer;

/** What the backend reports about a home offer purchase's attribution. */
public enum HomeOfferAttributionStatus {
    CONFIRMED,
    PENDING,
    MISMATCH,
    TOKEN_INVALID,
    UNAVAILABLE
}
