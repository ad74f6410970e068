package com.fenrivel.haloswan.ui.auth;

/** Holds the start modes and outcomes of a native auth bootstrap. */
public final class JalsaNoBootstrapCoordinator {

    /**
     * How a bootstrap started; only BLOCKING_INTERNAL shows loading and switches screens.
     */
    enum Mode {
        PREWARM,
        USER_ACTION,
        BLOCKING_INTERNAL
    }

    /**
     * Outcome of a bootstrap; onBootstrapCompletion ignores STALE results entirely.
     */
    enum Completion {
        ACCEPT,
        SILENT_FAILURE,
        RETRY_USER_ACTION,
        SHOW_FAILURE,
        STALE
    }
}
