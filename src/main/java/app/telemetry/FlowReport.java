package app.telemetry;

import app.session.SessionStep;
import com.fenrivel.haloswan.vpn.observability.VpnConnectionObservability;

public final class FlowReport {
    public final String kind;
    public final String sessionId;
    public final String clientIp;
    public final String domain;
    public final long startedAt;
    public final long endTime;
    public final long bytesDown;
    public final String serverUid;
    public final String serverIp;
    public final String serverDomain;
    public final int serverPort;
    public final String sni;
    public final String path;
    public final String network;
    public final String fingerprint;
    public final String flow;
    public final String alpn;
    public final String route;
    public final String networkOrCity;
    public final String regionOrTransport;
    public final String ispOrExitType;
    public final long lastActivity;
    public String uid = "unknown";
    public String traceId = "unknown";
    public String apiVersion = "unknown";
    public String appBuild = "unknown";
    public String state = "unknown";
    public long attemptId = -1L;
    public String label;

    public final int port;
    public final int retries;
    public final int pendingCount;
    public final String host;
    public final String nodeId;
    public final String secondaryDomain;
    public final String secondaryUid;
    public final String secondaryIp;
    public final String secondaryServerDomain;
    public final String secondarySni;

    /**
     * nodeId, network, fingerprint, alpn and the server fields fall back via orDefault. route, the
     * geo-derived fields, sni, path and host are stored exactly as passed and may be null.
     */
    public FlowReport(String kind, String sessionId, String clientIp, int port, int retries,
               int pendingCount, String domain, long startedAt, long endMs, long bytesDown,
               String serverUid, String serverIp, String serverDomain, int serverPort, String sni,
               String path, String host, String nodeId, String network, String fingerprint,
               String flow, String alpn, String route, String networkOrCity, String regionOrTransport,
               String ispOrExitType, long nowMs, String secondaryDomain, String secondaryUid,
               String secondaryIp, String secondaryServerDomain, String secondarySni) {
        this.kind = kind;
        this.sessionId = sessionId;
        this.clientIp = clientIp;
        this.port = port;
        this.retries = retries;
        this.pendingCount = pendingCount;
        this.domain = domain;
        this.startedAt = startedAt;
        this.endTime = endMs;
        this.bytesDown = bytesDown;
        this.serverUid = com.bumptech.glide.d_2.x(serverUid);
        this.serverIp = VpnConnectionObservability.orDefault(serverIp, "");
        this.serverDomain = VpnConnectionObservability.orDefault(serverDomain, "unknown");
        // A negative port clamps to 0.
        this.serverPort = Math.max(0, serverPort);
        this.sni = sni;
        this.path = path;
        this.host = host;
        this.nodeId = VpnConnectionObservability.orDefault(nodeId, "unknown");
        this.network = VpnConnectionObservability.orDefault(network, "unknown");
        this.fingerprint = VpnConnectionObservability.orDefault(fingerprint, "unknown");
        this.flow = VpnConnectionObservability.orDefault(flow, "");
        this.alpn = VpnConnectionObservability.orDefault(alpn, "unknown");
        this.route = route;
        this.networkOrCity = networkOrCity;
        this.regionOrTransport = regionOrTransport;
        this.ispOrExitType = ispOrExitType;
        // The later of end time and report time, e.g. endMs 5000 and nowMs 4200 gives 5000.
        this.lastActivity = Math.max(endMs, nowMs);
        this.secondaryDomain = secondaryDomain;
        this.secondaryUid = com.bumptech.glide.d_2.x(secondaryUid);
        this.secondaryIp = VpnConnectionObservability.orDefault(secondaryIp, "");
        this.secondaryServerDomain = VpnConnectionObservability.orDefault(secondaryServerDomain, "unknown");
        this.secondarySni = secondarySni;
    }

    /**
     * rawFlow.geo must be non-null. primary and secondary may each be null, and then their slots
     * take the literal fallbacks below. startedAt becomes -1 without a primary record.
     */
    public static FlowReport fromFlow(FlowContext rawFlow, long now) {
        FlowContext f = rawFlow;
        TrafficRecord primaryRecord = f.primary;
        ServerProfile primaryConfig = primaryRecord != null ? primaryRecord.server : null;
        
        TrafficRecord secondaryRecord = f.secondary;
        ServerProfile secondaryConfig = secondaryRecord != null ? secondaryRecord.server : null;
        
        GeoInfo geo = f.geo;

        FlowReport rep = new FlowReport(
                "flow",
                f.id,
                primaryRecord != null ? primaryRecord.domain : null,
                primaryRecord != null ? primaryRecord.port : 0,
                f.retryCount,
                f.pendingItems.size(),
                null,
                primaryRecord != null ? primaryRecord.timestamp : -1L,
                f.endTime,
                primaryRecord != null ? primaryRecord.bytesDown : 0L,
                primaryConfig != null ? primaryConfig.uid : "",
                primaryConfig != null ? primaryConfig.ip : "",
                primaryConfig != null ? primaryConfig.domain : "unknown",
                primaryConfig != null ? primaryConfig.port : 0,
                primaryConfig != null ? primaryConfig.sni : null,
                primaryConfig != null ? primaryConfig.path : null,
                primaryConfig != null ? primaryConfig.host : null,
                primaryRecord != null ? primaryRecord.nodeId : "unknown",
                primaryConfig != null ? primaryConfig.network : "unknown",
                primaryConfig != null ? primaryConfig.fingerprint : "unknown",
                primaryConfig != null ? primaryConfig.flow : "",
                primaryConfig != null ? primaryConfig.alpn : "unknown",
                geo.source,
                geo.city,
                geo.region,
                geo.isp,
                now,
                secondaryRecord != null ? secondaryRecord.domain : null,
                secondaryConfig != null ? secondaryConfig.uid : "",
                secondaryConfig != null ? secondaryConfig.ip : "",
                secondaryConfig != null ? secondaryConfig.domain : "unknown",
                secondaryConfig != null ? secondaryConfig.sni : null
        );
        // These fields are not constructor arguments, so they are set after building. uid and
        // traceId take the flow's fixed version and build strings.
        rep.state = f.status;
        rep.attemptId = f.attemptId;
        rep.label = f.label;
        rep.uid = f.version;
        rep.traceId = f.build;
        // apiVersion and appBuild come from the secondary record, or "unknown" when it or its
        // server is absent.
        rep.apiVersion = secondaryConfig != null ? secondaryConfig.host : "unknown";
        rep.appBuild = secondaryRecord != null ? secondaryRecord.nodeId : "unknown";
        return rep;
    }

    /**
     * e.event must be a SessionEvent, or the cast throws ClassCastException. Session reports carry
     * 0 for port, retries, pending count and bytes, and have no secondary server.
     */
    public static FlowReport fromSession(SessionStep rawEvent, long now) {
        SessionStep e = rawEvent;
        SessionEvent s = (SessionEvent) e.event;
        ServerProfile srv = s.server;
        
        FlowReport rep = new FlowReport(
                "session",
                s.sessionId,
                s.clientIp,
                0,
                0,
                0,
                s.domain,
                s.startedAt,
                e.endTime,
                0L,
                srv != null ? srv.uid : "",
                srv != null ? srv.ip : "",
                srv != null ? srv.domain : "unknown",
                srv != null ? srv.port : 0,
                srv != null ? srv.sni : null,
                srv != null ? srv.path : null,
                srv != null ? srv.host : null,
                s.appName,
                srv != null ? srv.network : "unknown",
                srv != null ? srv.fingerprint : "unknown",
                srv != null ? srv.flow : "",
                srv != null ? srv.alpn : "unknown",
                s.route,
                s.network,
                s.transport,
                s.exitType,
                now,
                null,
                "",
                "",
                "unknown",
                null
        );
        // e.label must be a String or null for this cast to succeed.
        rep.label = (String) e.label;
        rep.uid = s.appVersion;
        rep.traceId = s.deviceModel;
        return rep;
    }
}
