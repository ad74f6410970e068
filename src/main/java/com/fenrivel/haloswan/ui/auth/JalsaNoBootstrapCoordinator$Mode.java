package com.fenrivel.haloswan.ui.auth;

/**
 * How a bootstrap started; only BLOCKING_INTERNAL shows loading and switches screens.
 */
enum JalsaNoBootstrapCoordinator$Mode {
    PREWARM,
    USER_ACTION,
    BLOCKING_INTERNAL
}
