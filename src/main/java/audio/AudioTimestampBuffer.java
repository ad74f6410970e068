package audio;

/**
 * The in-flight state of the purchase sync gate: one entitlement request at a time per account; a
 * forced request that arrives meanwhile is remembered and run once the request in flight answers.
 */
public final class AudioTimestampBuffer {
    /** Account the gate belongs to. */
    public long position;
    /** elapsedRealtime of the request in flight, -1 when none was issued. */
    public long lastElapsed = -1L;
    /** A request is in flight. */
    public boolean started;
    /** A forced request came while one was in flight. */
    public boolean finished;

    public boolean accept(long position, long elapsedMs, boolean force) {
        if (started && this.position == position) {
            finished |= force;
            return false;
        }
        this.position = position;
        started = true;
        finished = false;
        lastElapsed = elapsedMs;
        return true;
    }

    /** Ends the request issued at sampleTime; true when a forced request is waiting to run. */
    public boolean applySample(long sampleTime) {
        if (!started || sampleTime != lastElapsed) {
            return false;
        }
        started = false;
        boolean again = finished;
        finished = false;
        return again;
    }
}
