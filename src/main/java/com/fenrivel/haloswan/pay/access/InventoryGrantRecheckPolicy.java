package com.fenrivel.haloswan.pay.access;

/** Holds what a purchase inventory change does to the access grant. */
public final class InventoryGrantRecheckPolicy {

    public enum Decision {
        REUSE_VALID_GRANT,
        RECHECK,
        DEFER,
        IGNORE
    }
}
