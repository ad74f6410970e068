package com.fenrivel.haloswan.pay;

/** Holds the ways a purchase may replace an existing subscription. */
public final class PurchasePreflightCoordinator {

    public enum ReplacementCapability {
        NONE,
        LEGACY_TO_LEGACY,
        EXPLICIT_POLICY,
        CANCELLED_SAME_SUBSCRIPTION
    }
}
