package com.fenrivel.haloswan.pay;

/** Holds the recovery action in progress, its failure kinds and its retry kinds. */
public final class SubscriptionRecoveryState {

    public enum Action {
        NONE,
        CHECKING,
        PURCHASE,
        RESTORE
    }

    public enum Failure {
        NONE,
        PREFLIGHT_TIMEOUT,
        PURCHASE_UNCONFIRMED,
        RESTORE_QUERY_TIMEOUT,
        LINK_TIMEOUT,
        ENTITLEMENTS_NOT_ACTIVE,
        OPERATION_FAILED
    }

    public enum Retry {
        RELOAD,
        RESTORE
    }
}
