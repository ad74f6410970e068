package com.fenrivel.haloswan.pay;

/** Holds the stages at which a purchase failure is reported. */
public final class PurchaseFailureDiagnostics {

    public enum Stage {
        PURCHASE_UPDATE
    }
}
