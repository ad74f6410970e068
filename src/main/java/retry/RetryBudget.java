package retry;

// How often the subscription screen may fetch for one account generation.
public final class RetryBudget {
    /** Fetches that are not forced are refused this long after the last one. */
    public static final long MIN_INTERVAL_MS = 10_000L;

    /** The account generation this budget is bound to. */
    public long generation = -1L;
    /** elapsedRealtime of the last fetch allowed, -1 for none. */
    public long position = -1L;
    /** A fetch was refused since the last one, so one more is owed. */
    public boolean pending;
    /** The one retry after a failure is still unused. */
    public boolean active;

    public final synchronized boolean tryAcquire(long userId, long nowMs, boolean force) {
        if (generation != userId) {
            generation = userId;
            position = -1L;
            pending = false;
            active = false;
        }
        if (!force && position >= 0L && nowMs - position < MIN_INTERVAL_MS) {
            pending = true;
            return false;
        }
        position = nowMs;
        active = true;
        return true;
    }

    /** True once when a fetch was refused for this generation since the last one. */
    public final synchronized boolean needsRefresh(long userId) {
        if (generation != userId || !pending) {
            return false;
        }
        pending = false;
        return true;
    }

    /** True once per allowed fetch of this generation: the retry after a failure. */
    public final synchronized boolean shouldRetry(long userId) {
        if (generation != userId || !active) {
            return false;
        }
        active = false;
        return true;
    }
}
