package com.fenrivel.haloswan.pay.access;

/** Holds the states of the VIP server list and the recovery decisions taken from them. */
public final class VipLocationRecoveryPolicy {

    public enum Decision {
        USE_CURRENT_LIST,
        WAIT_FOR_LIST,
        REQUEST_LIST,
        RETRY_LIST,
        VERIFY_ENTITLEMENT,
        OPEN_SUBSCRIPTION
    }

    public enum ListState {
        IDLE,
        LOADING,
        EMPTY,
        FAILED
    }
}
