package com.fenrivel.haloswan.pay;

// How a subscription's grace period is presented on the profile.
public final class SubscriptionGracePresentation {

    /**
     * NONE: no grace period; GRACE: in grace until a known time; SYNCING: in grace, its end not
     * known yet.
     */
    public enum State {
        NONE,
        GRACE,
        SYNCING
    }
}
