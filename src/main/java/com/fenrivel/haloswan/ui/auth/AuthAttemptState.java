/*
 * Tracks one bootstrap attempt at a time: callers record the pending id and mode, and lock the
 * instance while matching a result to them; reset and finish both clear the record, and reset also
 * advances generation.
 */
package com.fenrivel.haloswan.ui.auth;

public final class AuthAttemptState {
    public long generation = 0;
    public long pendingRequestId = 0;
    public JalsaNoBootstrapCoordinator.Mode pendingMode = null;
    public boolean inFlight = false;
    public boolean retryPending = false;

    public synchronized void reset() {
        generation++;
        pendingRequestId = 0;
        pendingMode = null;
        inFlight = false;
        retryPending = false;
    }

    /**
     * Not synchronized itself; the callers shown hold the lock. PREWARM with retryPending yields
     * RETRY_USER_ACTION, PREWARM alone SILENT_FAILURE, and any other mode, null included,
     * SHOW_FAILURE.
     */
    public JalsaNoBootstrapCoordinator.Completion finish() {
        boolean retry = pendingMode == JalsaNoBootstrapCoordinator.Mode.PREWARM && retryPending;
        boolean silent = pendingMode == JalsaNoBootstrapCoordinator.Mode.PREWARM;
        pendingRequestId = 0;
        pendingMode = null;
        inFlight = false;
        retryPending = false;
        if (retry) {
            return JalsaNoBootstrapCoordinator.Completion.RETRY_USER_ACTION;
        }
        if (silent) {
            return JalsaNoBootstrapCoordinator.Completion.SILENT_FAILURE;
        }
        return JalsaNoBootstrapCoordinator.Completion.SHOW_FAILURE;
    }
}
