/*
 * Holds no logic, only a public enum of eight reasons, ALLOWED among them.
 */
package com.fenrivel.haloswan.ui.homeoffer;

public final class HomeOfferUiGate {
    public enum Reason {
        ALLOWED,
        NOT_RESUMED,
        NOT_CONNECT_TAB,
        PHONE_LANDSCAPE,
        WINDOW_BLOCKED,
        AD_VISIBLE,
        VPN_TRANSITIONING,
        INVALID_MODEL
    }
}
