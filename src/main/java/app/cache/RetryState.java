/*
 * Tracks retry attempts with a reason and a deadline, where the two-argument constructor sets the
 * deadline to -1 and the no-argument one leaves it 0.
 */
package app.cache;

public final class RetryState {
    public int attempts;
    public String reason;

    public long deadline;

    public RetryState() {
    }

    public RetryState(int attempts, String reason) {
        deadline = -1L;
        this.attempts = attempts;
        this.reason = reason;
    }
}
