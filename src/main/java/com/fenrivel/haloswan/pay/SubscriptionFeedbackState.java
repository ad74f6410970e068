package com.fenrivel.haloswan.pay;

/** The feedback shown after a purchase or restore, by kind. */
public final class SubscriptionFeedbackState {
    public enum Kind { PURCHASE_SUCCESS, RESTORE_SUCCESS, OWNERSHIP_CONFLICT }
}
