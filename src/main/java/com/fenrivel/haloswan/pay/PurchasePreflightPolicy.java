package com.fenrivel.haloswan.pay;

/** Holds the purchase preflight decisions and the states of the subscription source they read. */
public final class PurchasePreflightPolicy {

    public enum Decision {
        LOADING,
        ALLOW,
        REQUIRE_SIGN_IN,
        CONFIRM_ANONYMOUS,
        CONFIRM_OTHER_OWNER,
        BLOCK_EXISTING,
        FAILED,
        STALE
    }

    public enum SourceState {
        LOADING,
        READY_EMPTY,
        READY_WITH_SUB,
        FAILED
    }
}
