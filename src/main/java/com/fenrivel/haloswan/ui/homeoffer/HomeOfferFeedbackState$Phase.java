package com.fenrivel.haloswan.ui.homeoffer;

/**
 * Phases of the home offer feedback state.
 */
public enum HomeOfferFeedbackState$Phase {
    NONE,
    PLAY,
    CONFIRMING,
    WAITING,
    ACTIVE
}
