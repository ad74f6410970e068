/*
 * Names the three non-success outcomes a home-offer checkout result carries.
 */
package com.fenrivel.haloswan.eventbus;

public final class HomeOfferCheckoutResultEvent {
    public enum Status {
        CANCELLED,
        FAILED,
        PENDING
    }
}
