/*
 * Keeps the latest connect request under this object's monitor. Each accepted connect advances a
 * generation counter and stores a pending ConnectRequest stamped with it, so a task holding an
 * older generation can learn from isCurrent that it is stale.
 */
package org.strongswan.android.logic;

import com.fenrivel.haloswan.ui.model.HaloServer;

// Each connect request bumps |generation|; results for older generations are stale.
public final class ConnectionSlot {
    public long generation = 0;
    public boolean closed = false;
    public ConnectRequest pending = null;

    public final synchronized boolean isCurrent(long generation) {
        return !this.closed && this.generation == generation;
    }

    public final synchronized void connect(HaloServer server, long expectedNetId, boolean isMobike) {
        // After the slot is closed, connect requests are dropped and isCurrent is false for every
        // generation.
        if (this.closed) {
            return;
        }
        long j = this.generation + 1;
        this.generation = j;
        this.pending = new ConnectRequest(server, expectedNetId, j, isMobike, false);
        // Wakes any thread waiting on this slot's monitor so it can pick up the new pending
        // request.
        notifyAll();
    }

}
