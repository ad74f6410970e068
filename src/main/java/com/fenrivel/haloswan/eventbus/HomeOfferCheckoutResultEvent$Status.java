package com.fenrivel.haloswan.eventbus;

/**
 * Checkout result states carried by the home offer event.
 */
public enum HomeOfferCheckoutResultEvent$Status {
    CANCELLED,
    FAILED,
    PENDING
}
