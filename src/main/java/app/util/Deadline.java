package app.util;

/**
 * A point in time that a wait, a retry or a token fetch must not pass, read on the monotonic
 * clock, so a change of the wall clock does not move it.
 */
public final class Deadline {
    public final long deadlineNanos;

    public Deadline(long deadlineNanos) {
        this.deadlineNanos = deadlineNanos;
    }

    public static Deadline ofMillis(long millis) {
        return new Deadline(System.nanoTime() + millis * 1000000L);
    }

    /**
     * Whole milliseconds left, rounded up, and 0 once the deadline has passed.
     */
    public long remainingMillis() {
        long left = this.deadlineNanos - System.nanoTime();
        return left <= 0L ? 0L : (left + 999999L) / 1000000L;
    }
}
