package app.server;

import com.fenrivel.haloswan.ui.model.HaloServer;

/**
 * Values of one server taken once at construction: reachability, weight, ping delay and key.
 */
public final class ServerSnapshot {
    public final HaloServer server;        // the server itself, may be null
    public final boolean reachable;        // pingResult2 == 2
    public final int weight;               // connectionsWeight, Integer.MIN_VALUE without a server
    public final long pingDelay;           // pingDelayTime when reachable and positive, else Long.MAX_VALUE
    public final String label;             // key from ServerSelector.serverKey

    public ServerSnapshot(HaloServer server) {
        this.server = server;
        this.reachable = server != null && server.pingResult2 == 2;
        // Integer.MIN_VALUE sits below any real weight when there is no server.
        this.weight = server == null ? Integer.MIN_VALUE : server.connectionsWeight;
        // Unreachable servers, or those with a non-positive delay, get Long.MAX_VALUE, above any
        // measured delay.
        this.pingDelay = (server != null && server.pingResult2 == 2 && server.pingDelayTime > 0)
                ? server.pingDelayTime : Long.MAX_VALUE;
        this.label = ServerSelector.serverKey(server);
    }
}
