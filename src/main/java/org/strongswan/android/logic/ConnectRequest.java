/*
 * Holds one connect attempt's parameters in final fields set once by the constructor; only started
 * can change afterwards, so it is the single field a holder may update in place.
 */
package org.strongswan.android.logic;

import com.fenrivel.haloswan.ui.model.HaloServer;

/** A connect request queued in a ConnectionSlot under its generation. */
public final class ConnectRequest {
    public final HaloServer server;
    public final long expectedNetId;
    public final long generation;
    public final boolean isMobike;
    public boolean started;

    public ConnectRequest(HaloServer server, long expectedNetId, long generation, boolean isMobike, boolean started) {
        this.server = server;
        this.expectedNetId = expectedNetId;
        this.generation = generation;
        this.isMobike = isMobike;
        this.started = started;
    }
}
