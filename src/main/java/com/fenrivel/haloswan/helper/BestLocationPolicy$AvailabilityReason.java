package com.fenrivel.haloswan.helper;

/**
 * Why a best location is or is not available to choose.
 */
public enum BestLocationPolicy$AvailabilityReason {
    AVAILABLE,
    EMPTY_SERVER_RESPONSE,
    PLAN_RESTRICTED,
    NO_SUPPORTED_PROTOCOL
}
