package com.fenrivel.haloswan.pay;

/** Holds the results and stages that restore analytics report. */
public final class RestorePurchaseAnalytics {

    public enum Result {
        SUCCESS,
        EMPTY,
        PENDING,
        CANCELLED,
        PAGE_CLOSED,
        TIMEOUT,
        FAILED,
        QUERY_FAILED,
        ACCOUNT_CHANGED,
        OWNERSHIP_CONFLICT,
        ENTITLEMENT_NOT_ACTIVE
    }

    public enum Stage {
        QUERY_FINISHED,
        LINKED,
        VERIFYING
    }
}
