/*
 * Records one connection attempt within a flow. It holds the fixed identity, server, start times,
 * geo info and core version, plus mutable result, error, timing and probe fields.
 * FlowReport.fromFlow reads it as the current or last attempt, and SessionEvent.fromRecord copies
 * its identity, server, geo and version fields.
 */
package app.telemetry;

import app.network.MediaDecoderAdapter;
import com.fenrivel.haloswan.vpn.observability.VpnConnectionObservability;

public final class TrafficRecord {
    public final String flowId;
    public final String attemptId;
    public final int attemptSeq;
    public final long cycleId;
    public final ServerProfile server;
    public final long startRealtime;
    public final long startWallMs;
    public final GeoInfo geo;
    public final String coreVersion;
    public String connectionId;
    public String errorFamily;
    public String errorSignature;
    public long dataPathRealtime;
    public long totalMs;
    public boolean finished;
    public boolean failureReported;
    public int probeSeq;
    public String result;
    public MediaDecoderAdapter stats;
    // App metadata
    public final String appVersion;
    public final String appBuild;
    public String probeKind;

    /**
     * Nothing here is checked for null. SessionEvent.fromRecord needs geo to be non-null, while
     * FlowReport.fromFlow accepts a null server.
     */
    public TrafficRecord(String flowId, String attemptId, int attemptSeq, long cycleId,
                         ServerProfile server, long startRealtime, long startWallMs, GeoInfo geo, String coreVersion) {
        this.flowId = flowId;
        this.attemptId = attemptId;
        this.attemptSeq = attemptSeq;
        this.cycleId = cycleId;
        this.server = server;
        this.startRealtime = startRealtime;
        this.startWallMs = startWallMs;
        this.geo = geo;
        this.coreVersion = coreVersion;
        // Version and build are fixed strings set per record. probeKind starts as "unknown"
        // until reassigned.
        this.appVersion = VpnConnectionObservability.clampVersion("20.2.0");
        this.appBuild = String.valueOf(200200);
        this.probeKind = "unknown";
    }
}
