/*
 * Reports to the activity how a retry stands on each change notification. It decides the outcome
 * from the activity's TerminalRetryBarrier while holding its lock. Only the first delivery for the
 * armed request id counts; later or mismatched deliveries are STALE. The ok argument isn't read,
 * so the outcome comes from the barrier state alone.
 */
package app.ui.handlers;

import com.fenrivel.haloswan.ui.MainActivity;
import com.fenrivel.haloswan.ui.helper.TerminalRetryBarrier;
import app.remote2.ChangeListener;

// Reports to the activity whether the barrier is still armed for this
// request, and if so whether the server has already answered.
public final class TerminalRetryCallback implements ChangeListener {
    public final MainActivity activity;
    public final long requestId;

    public TerminalRetryCallback(MainActivity activity, long requestId) {
        this.activity = activity;
        this.requestId = requestId;
    }

    @Override
    public final void onChanged(boolean ok) {
        MainActivity activity = this.activity;
        long requestId = this.requestId;
        TerminalRetryBarrier barrier = activity.retryBarrier;
        TerminalRetryBarrier.Outcome outcome;
        synchronized (barrier) {
            boolean current;
            if (barrier.armed) {
                // Re-enters the lock already held; Java monitors are reentrant, so this cannot
                // block.
                synchronized (barrier) {
                    current = requestId == barrier.requestId;
                }
            } else {
                current = false;
            }
            // WAITING leaves the barrier armed until the server answers. For example, with
            // delivered false, serverResponded true and serverSucceeded false, the result is
            // SERVER_FAILED and the barrier is disarmed.
            if (current && !barrier.delivered) {
                barrier.delivered = true;
                if (!barrier.serverResponded) {
                    outcome = TerminalRetryBarrier.Outcome.WAITING;
                } else {
                    barrier.armed = false;
                    outcome = barrier.serverSucceeded ? TerminalRetryBarrier.Outcome.READY : TerminalRetryBarrier.Outcome.SERVER_FAILED;
                }
            } else {
                outcome = TerminalRetryBarrier.Outcome.STALE;
            }
        }
        // Called after the lock is released, with the outcome decided inside it.
        activity.onRetryOutcome(requestId, outcome);
    }
}
