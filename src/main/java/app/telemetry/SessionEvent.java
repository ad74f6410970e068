package app.telemetry;

import com.fenrivel.haloswan.vpn.observability.VpnConnectionObservability;

public final class SessionEvent {
    public final String flowId;
    public final String attemptId;
    public final String connectionId;
    public final long cycleId;
    public final ServerProfile server;
    public final String connectMode;
    public final String clientCountry;
    public final String countrySource;
    public final String networkType;
    public final String corePath;
    // App metadata
    public final String coreVersion;
    public final String appVersion;
    public final String appBuild;

    public SessionEvent(String flowId, String attemptId, String connectionId, long cycleId,
                        ServerProfile server, String connectMode, String clientCountry, String countrySource,
                        String networkType, String coreVersion, String appVersion, String appBuild) {
        this.flowId = flowId;
        this.attemptId = attemptId;
        this.connectionId = connectionId;
        this.cycleId = cycleId;
        this.server = server;
        // connectMode falls back to "external", the same default GeoInfo uses.
        this.connectMode = VpnConnectionObservability.orDefault(connectMode, "external");
        this.clientCountry = VpnConnectionObservability.orDefault(clientCountry, "unknown");
        this.countrySource = VpnConnectionObservability.orDefault(countrySource, "unknown");
        this.networkType = VpnConnectionObservability.orDefault(networkType, "unknown");
        // corePath is "unknown" only when server is null. Otherwise it takes server.corePath.
        this.corePath = server != null ? server.corePath : "unknown";
        this.coreVersion = coreVersion;
        this.appVersion = appVersion;
        this.appBuild = appBuild;
    }

    /**
     * record.geo must be non-null. Its connect mode, country, country source and network type are
     * copied; coreVersion, appVersion and appBuild come from the record.
     */
    public static SessionEvent fromRecord(TrafficRecord record, String connectionId) {
        GeoInfo geo = record.geo;
        return new SessionEvent(
                record.flowId,
                record.attemptId,
                connectionId,
                record.cycleId,
                record.server,
                geo.connectMode,
                geo.country,
                geo.countrySource,
                geo.networkType,
                record.coreVersion,
                record.appVersion,
                record.appBuild
        );
    }
}
