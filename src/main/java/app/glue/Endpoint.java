package app.glue;

import com.fenrivel.haloswan.ui.model.HaloServer;

/**
 * The target of one route (app.telemetry.ServerProfile): the address it dials, the port, and in
 * path the route kind, "cloudflare" when the address is the server's CDN domain or ping-selected
 * CDN address, else "direct".
 */
public final class Endpoint {
    public final Object domain;
    public final int port;
    public final Object path;

    public Endpoint(int port, HaloServer server, String address) {
        this.domain = address;
        this.port = port;
        boolean cdn = address != null && !address.isEmpty() && server != null
                && (address.equals(server.serverCfDomain) || address.equals(server.pingSelectedCfIp));
        this.path = cdn ? "cloudflare" : "direct";
    }
}
