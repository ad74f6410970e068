package com.fenrivel.haloswan.ui.helper;

/**
 * Outcomes reported by the terminal retry barrier.
 */
public enum TerminalRetryBarrier$Outcome {
    WAITING,
    READY,
    SERVER_FAILED,
    STALE
}
