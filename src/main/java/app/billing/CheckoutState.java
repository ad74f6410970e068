/*
 * Holds mutable checkout state for an owner: whether submission happened, its outcome (starting at
 * NOT_CALLED) and an attempt count.
 */
package app.billing;

import com.fenrivel.haloswan.pay.CheckoutSubmissionOutcome;

public final class CheckoutState {
    public boolean submitted;
    public CheckoutSubmissionOutcome outcome = CheckoutSubmissionOutcome.NOT_CALLED;
    public int attempts;
    public final Object owner;

    public CheckoutState(Object owner) {
        this.owner = owner;
    }
}
