package app.telemetry;

import app.network.MediaDecoderAdapter;
import com.fenrivel.haloswan.vpn.observability.VpnConnectionObservability;

public final class TrafficRecord {
    public final String sessionId;
    public final String domain;
    public final int port;
    public final long timestamp;
    public final ServerProfile server;
    public final long bytesUp;
    public final long bytesDown;
    public final GeoInfo geo;
    public final String nodeId;

    /**
     * These stay at Java defaults (null, 0, false) until assigned after construction.
     */
    public String isp;
    public String city;
    public String region;
    public long startTime;
    public long endTime;
    public boolean success;
    public boolean completed;
    public int statusCode;
    public String errorMessage;
    public MediaDecoderAdapter stats;

    // App metadata
    public final String appVersion;
    public final String buildNumber;
    public String networkType;

    public TrafficRecord(String sessionId, String domain, int port, long timestamp,
                         ServerProfile server, long bytesUp, long bytesDown, GeoInfo geo, String nodeId) {
        this.sessionId = sessionId;
        this.domain = domain;
        this.port = port;
        this.timestamp = timestamp;
        this.server = server;
        this.bytesUp = bytesUp;
        this.bytesDown = bytesDown;
        this.geo = geo;
        this.nodeId = nodeId;
        // Version and build are fixed strings set per record. networkType starts as "unknown"
        // until reassigned.
        this.appVersion = VpnConnectionObservability.clampVersion("20.2.0");
        this.buildNumber = String.valueOf(200200);
        this.networkType = "unknown";
    }
}
