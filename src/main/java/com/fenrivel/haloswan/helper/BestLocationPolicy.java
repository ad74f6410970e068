/*
 * Lists why a best-location pick is available or not.
 */
package com.fenrivel.haloswan.helper;

public final class BestLocationPolicy {
    public enum AvailabilityReason {
        AVAILABLE,
        EMPTY_SERVER_RESPONSE,
        PLAN_RESTRICTED,
        NO_SUPPORTED_PROTOCOL
    }
}
