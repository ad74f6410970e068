package app.telemetry;

import com.fenrivel.haloswan.vpn.observability.VpnConnectionObservability;

public final class SessionEvent {
    public final String sessionId;
    public final String clientIp;
    public final String domain;
    public final long startedAt;
    public final ServerProfile server;
    public final String route;
    public final String network;
    public final String transport;
    public final String exitType;
    public final String country;

    // App metadata
    public final String appName;
    public final String appVersion;
    public final String deviceModel;

    public SessionEvent(String sessionId, String clientIp, String domain, long startedAt,
                        ServerProfile server, String route, String network, String transport,
                        String exitType, String appName, String appVersion, String deviceModel) {
        this.sessionId = sessionId;
        this.clientIp = clientIp;
        this.domain = domain;
        this.startedAt = startedAt;
        this.server = server;
        // Route falls back to "external", the same default GeoInfo uses for source.
        this.route = VpnConnectionObservability.orDefault(route, "external");
        this.network = VpnConnectionObservability.orDefault(network, "unknown");
        this.transport = VpnConnectionObservability.orDefault(transport, "unknown");
        this.exitType = VpnConnectionObservability.orDefault(exitType, "unknown");
        // country is "unknown" only when server is null. Otherwise it takes server.host.
        this.country = server != null ? server.host : "unknown";
        this.appName = appName;
        this.appVersion = appVersion;
        this.deviceModel = deviceModel;
    }

    /**
     * record.geo must be non-null. Its source, city, region and isp fill route, network, transport
     * and exitType in that order. nodeId, appVersion and buildNumber fill appName, appVersion and
     * deviceModel.
     */
    public static SessionEvent fromRecord(TrafficRecord record, String clientIp) {
        GeoInfo geo = record.geo;
        return new SessionEvent(
                record.sessionId,
                record.domain,
                clientIp,
                record.timestamp,
                record.server,
                geo.source,
                geo.city,
                geo.region,
                geo.isp,
                record.nodeId,
                record.appVersion,
                record.buildNumber
        );
    }
}
