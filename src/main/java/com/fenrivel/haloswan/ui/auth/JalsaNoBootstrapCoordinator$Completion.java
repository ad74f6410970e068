package com.fenrivel.haloswan.ui.auth;

/**
 * Outcome of a bootstrap; onBootstrapCompletion ignores STALE results entirely.
 */
enum JalsaNoBootstrapCoordinator$Completion {
    ACCEPT,
    SILENT_FAILURE,
    RETRY_USER_ACTION,
    SHOW_FAILURE,
    STALE
}
