/*
 * Delivers a TerminalRetryBarrier outcome to the MainActivity held by a BitSetDelegate, along with
 * the retryId it was created with. All four fields are final and set once in the constructor. The
 * activity is looked up from the delegate only when run() executes, not at construction.
 */
package app.ui.handlers;

import com.fenrivel.haloswan.ui.MainActivity;
import com.fenrivel.haloswan.ui.helper.TerminalRetryBarrier;

import app.core.BitSetDelegate;

public final class TerminalOutcomeRunnable implements Runnable {
    public final int action;
    public final BitSetDelegate delegate;
    /**
     * Passed unchanged to handleRetryOutcome together with the outcome.
     */
    public final long retryId;
    public final TerminalRetryBarrier.Outcome retryBarrierOutcome;

    public TerminalOutcomeRunnable(BitSetDelegate bitSetDelegate, long j, TerminalRetryBarrier.Outcome terminalRetryBarrier$Outcome, int i) {
        this.action = i;
        this.delegate = bitSetDelegate;
        this.retryId = j;
        this.retryBarrierOutcome = terminalRetryBarrier$Outcome;
    }

    @Override
    public final void run() {
        int action = this.action;
        TerminalRetryBarrier.Outcome outcome = this.retryBarrierOutcome;
        long retryId = this.retryId;
        BitSetDelegate delegate = this.delegate;
        // Both branches do the same thing: pass retryId and outcome to
        // MainActivity.handleRetryOutcome. delegate.getTarget() must be a MainActivity.
        switch (action) {
            case 0: {
                MainActivity mainActivity = (MainActivity) delegate.getTarget();
                int i = MainActivity.SCREEN_STATE;
                mainActivity.handleRetryOutcome(retryId, outcome);
                return;
            }
            default: {
                MainActivity mainActivity = (MainActivity) delegate.getTarget();
                int i = MainActivity.SCREEN_STATE;
                mainActivity.handleRetryOutcome(retryId, outcome);
                return;
            }
        }
    }
}
