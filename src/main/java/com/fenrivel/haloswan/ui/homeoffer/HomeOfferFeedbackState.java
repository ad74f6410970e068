/*
 * Holds no logic, only a public enum of five phases.
 */
package com.fenrivel.haloswan.ui.homeoffer;

public final class HomeOfferFeedbackState {
    public enum Phase {
        NONE,
        PLAY,
        CONFIRMING,
        WAITING,
        ACTIVE
    }
}
