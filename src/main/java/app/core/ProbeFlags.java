/*
 * Three probe flags guarded by the instance lock: cancel and close each set their flag to true,
 * and isCancelled reads cancellation.
 */
package app.core;

public final class ProbeFlags {
    public boolean cancelled;
    public boolean closed;
    public long startedAt;

    public final synchronized boolean isCancelled() {
        return this.cancelled;
    }

    public final synchronized void cancel() {
        this.cancelled = true;
    }

    public final synchronized void close() {
        this.closed = true;
    }
}
