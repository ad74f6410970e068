package app.billing;

import java.util.ArrayList;

/** Coalesces items added in quick succession into one batch that is taken with drain(). */
public final class BatchQueue {
    public final int capacity;
    public final ArrayList items;
    /**
     * True while a drain is pending. Further enqueues then only add items.
     */
    public boolean closed;

    public BatchQueue(final int capacity) {
        this.capacity = capacity;
        switch (capacity) {
            case 1:
                this.items = new ArrayList();
                break;
            default:
                this.items = new ArrayList();
                break;
        }
    }

    /** Returns the queued items, empties the queue and allows the next drain to be scheduled. */
    public final ArrayList drain() {
        final int capacity = this.capacity;
        ArrayList snapshot;
        synchronized (this) {
            switch (capacity) {
                case 0:
                    // The caller gets its own copy, so later enqueues do not change the returned
                    // batch.
                    snapshot = new ArrayList(this.items);
                    this.items.clear();
                    // This is reset under the same lock as the clear, so the first item added
                    // after a drain schedules a new one.
                    this.closed = false;
                    break;
                default:
                    snapshot = new ArrayList(this.items);
                    this.items.clear();
                    this.closed = false;
                    break;
            }
        }
        return snapshot;
    }

    /** Adds a non-null item; returns true only when no drain is pending yet, so the caller schedules one. */
    public boolean enqueue(final Object item) {
        synchronized (this) {
            // A null item is not stored, but it can still claim the drain slot and return true.
            if (item != null) {
                items.add(item);
            }
            if (closed) return false;
            closed = true;
            return true;
        }
    }
}
