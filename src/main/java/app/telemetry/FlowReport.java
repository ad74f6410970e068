/*
 * Builds a flat telemetry record that describes either a whole connection flow ("flow") or one
 * session ("session"). fromFlow builds it from a FlowContext: the current attempt fills the
 * attempt fields and the last attempt fills the final-attempt fields. fromSession builds it from a
 * SessionStep whose session is a SessionEvent. Both factories pass every constructor argument and
 * then set the few mutable fields that the constructor does not take. Missing text values fall
 * back to "" or "unknown", either through literals in the factories or through orDefault in the
 * constructor.
 */
package app.telemetry;

import app.session.SessionStep;
import com.fenrivel.haloswan.vpn.observability.VpnConnectionObservability;

public final class FlowReport {
    public final String kind;
    public final String flowId;
    public final String attemptId;
    public final String connectionId;
    public final long runtimeConnectionId;
    public final long startedAtMs;
    public final long attemptStartedAtMs;
    public final String nodeUid;
    public final String nodeLookupIp;
    public final String actualTarget;
    public final int targetPort;
    public final String protocol;
    public final String routeKind;
    public final String streamSecurity;
    public final String transport;
    public final String xrayFlow;
    public final String serverRuntimeMode;
    public final String connectMode;
    public final String clientCountry;
    public final String countrySource;
    public final String networkType;
    public final long updatedAtMs;
    /**
     * These fields start with placeholder values. fromSession sets only clientAsn, appVersion and
     * appBuild, so session reports keep the placeholders for finalCorePath, finalCoreVersion,
     * nodeListSource and nodeListAgeSeconds.
     */
    public String appVersion = "unknown";
    public String appBuild = "unknown";
    public String finalCorePath = "unknown";
    public String finalCoreVersion = "unknown";
    public String nodeListSource = "unknown";
    public long nodeListAgeSeconds = -1L;
    public String clientAsn;

    public final int attemptSeq;
    public final int attemptCount;
    public final int nodeCount;
    public final String corePath;
    public final String coreVersion;
    public final String finalAttemptId;
    public final String finalNodeUid;
    public final String finalNodeLookupIp;
    public final String finalActualTarget;
    public final String finalProtocol;

    /**
     * coreVersion, streamSecurity, transport, serverRuntimeMode and the node fields fall back via
     * orDefault. connectMode, the geo-derived fields, protocol, routeKind and corePath are stored
     * exactly as passed and may be null.
     */
    public FlowReport(String kind, String flowId, String attemptId, int attemptSeq, int attemptCount,
               int nodeCount, String connectionId, long runtimeConnectionId, long startedAtMs, long attemptStartedAtMs,
               String nodeUid, String nodeLookupIp, String actualTarget, int targetPort, String protocol,
               String routeKind, String corePath, String coreVersion, String streamSecurity, String transport,
               String xrayFlow, String serverRuntimeMode, String connectMode, String clientCountry, String countrySource,
               String networkType, long nowMs, String finalAttemptId, String finalNodeUid,
               String finalNodeLookupIp, String finalActualTarget, String finalProtocol) {
        this.kind = kind;
        this.flowId = flowId;
        this.attemptId = attemptId;
        this.attemptSeq = attemptSeq;
        this.attemptCount = attemptCount;
        this.nodeCount = nodeCount;
        this.connectionId = connectionId;
        this.runtimeConnectionId = runtimeConnectionId;
        this.startedAtMs = startedAtMs;
        this.attemptStartedAtMs = attemptStartedAtMs;
        this.nodeUid = VpnConnectionObservability.orDefault(nodeUid, "");
        this.nodeLookupIp = VpnConnectionObservability.orDefault(nodeLookupIp, "");
        this.actualTarget = VpnConnectionObservability.orDefault(actualTarget, "unknown");
        // Negative ports are clamped, so -1 becomes 0. A port of 0 stays 0, and 0 is also the port
        // the factories pass when no server is known.
        this.targetPort = Math.max(0, targetPort);
        this.protocol = protocol;
        this.routeKind = routeKind;
        this.corePath = corePath;
        // coreVersion gets its default in two places. fromFlow passes "unknown" when there is no
        // current attempt, and orDefault here covers a record whose coreVersion is missing.
        this.coreVersion = VpnConnectionObservability.orDefault(coreVersion, "unknown");
        this.streamSecurity = VpnConnectionObservability.orDefault(streamSecurity, "unknown");
        this.transport = VpnConnectionObservability.orDefault(transport, "unknown");
        this.xrayFlow = VpnConnectionObservability.orDefault(xrayFlow, "");
        this.serverRuntimeMode = VpnConnectionObservability.orDefault(serverRuntimeMode, "unknown");
        this.connectMode = connectMode;
        this.clientCountry = clientCountry;
        this.countrySource = countrySource;
        this.networkType = networkType;
        // The later of start time and report time, e.g. startedAtMs 5000 and nowMs 4200 gives 5000.
        this.updatedAtMs = Math.max(startedAtMs, nowMs);
        // finalAttemptId and finalProtocol are stored as passed. fromFlow passes null for them
        // when it has no last attempt or no server, and fromSession always passes null.
        this.finalAttemptId = finalAttemptId;
        this.finalNodeUid = VpnConnectionObservability.orDefault(finalNodeUid, "");
        this.finalNodeLookupIp = VpnConnectionObservability.orDefault(finalNodeLookupIp, "");
        this.finalActualTarget = VpnConnectionObservability.orDefault(finalActualTarget, "unknown");
        this.finalProtocol = finalProtocol;
    }

    /**
     * rawFlow.geo must be non-null. The current and the last completed attempt may each be null,
     * and then their slots take the literal fallbacks below. runtimeConnectionId becomes -1 without
     * a current attempt.
     */
    public static FlowReport fromFlow(FlowContext rawFlow, long now) {
        FlowContext f = rawFlow;
        // The current attempt feeds the attempt-level fields. Its server is read only when the
        // record exists, so a record without a server still supplies attemptId, attemptSeq,
        // cycleId, start time and coreVersion.
        TrafficRecord primaryRecord = f.currentAttempt;
        ServerProfile primaryConfig = primaryRecord != null ? primaryRecord.server : null;

        // The last attempt record feeds only the final-attempt fields and finalCorePath and
        // finalCoreVersion, never the attempt-level ones.
        TrafficRecord secondaryRecord = f.lastAttempt;
        ServerProfile secondaryConfig = secondaryRecord != null ? secondaryRecord.server : null;

        GeoInfo geo = f.geo;

        // The argument order follows the constructor exactly. Flow reports always carry a null
        // connectionId, and startedAtMs is the flow's wall-clock start. nodeCount is the number of
        // distinct routes tried, while attemptCount is the raw f.attempts counter.
        FlowReport rep = new FlowReport(
                "flow",
                f.id,
                primaryRecord != null ? primaryRecord.attemptId : null,
                primaryRecord != null ? primaryRecord.attemptSeq : 0,
                f.attempts,
                f.attemptedRoutes.size(),
                null,
                primaryRecord != null ? primaryRecord.cycleId : -1L,
                f.startWallMs,
                primaryRecord != null ? primaryRecord.startWallMs : 0L,
                primaryConfig != null ? primaryConfig.uid : "",
                primaryConfig != null ? primaryConfig.ip : "",
                primaryConfig != null ? primaryConfig.actualTarget : "unknown",
                primaryConfig != null ? primaryConfig.port : 0,
                primaryConfig != null ? primaryConfig.protocol : null,
                primaryConfig != null ? primaryConfig.routeKind : null,
                primaryConfig != null ? primaryConfig.corePath : null,
                primaryRecord != null ? primaryRecord.coreVersion : "unknown",
                primaryConfig != null ? primaryConfig.streamSecurity : "unknown",
                primaryConfig != null ? primaryConfig.transport : "unknown",
                primaryConfig != null ? primaryConfig.xrayFlow : "",
                primaryConfig != null ? primaryConfig.runtimeMode : "unknown",
                geo.connectMode,
                geo.country,
                geo.countrySource,
                geo.networkType,
                now,
                secondaryRecord != null ? secondaryRecord.attemptId : null,
                secondaryConfig != null ? secondaryConfig.uid : "",
                secondaryConfig != null ? secondaryConfig.ip : "",
                secondaryConfig != null ? secondaryConfig.actualTarget : "unknown",
                secondaryConfig != null ? secondaryConfig.protocol : null
        );
        // These fields are not constructor arguments, so they are set after building. appVersion
        // and appBuild take the flow's fixed version and build strings.
        rep.nodeListSource = f.nodeListSource;
        rep.nodeListAgeSeconds = f.nodeListAgeSeconds;
        rep.clientAsn = f.clientAsn;
        rep.appVersion = f.appVersion;
        rep.appBuild = f.appBuild;
        // finalCorePath and finalCoreVersion come from the last completed attempt, or "unknown"
        // when it or its server is absent.
        rep.finalCorePath = secondaryConfig != null ? secondaryConfig.corePath : "unknown";
        // finalCoreVersion needs only the record, not its server. A last attempt that has no
        // server therefore gives finalCorePath "unknown" but still reports its real core version.
        rep.finalCoreVersion = secondaryRecord != null ? secondaryRecord.coreVersion : "unknown";
        return rep;
    }

    /**
     * e.session must be a SessionEvent, or the cast throws ClassCastException. Session reports
     * carry 0 for the port, the attempt counts and the attempt start, and have no final attempt.
     */
    public static FlowReport fromSession(SessionStep rawEvent, long now) {
        SessionStep e = rawEvent;
        SessionEvent s = (SessionEvent) e.session;
        // srv may be null. Every server-derived argument below then takes a literal fallback, and
        // corePath becomes null rather than the "unknown" that SessionEvent stores for itself.
        ServerProfile srv = s.server;

        // connectionId and runtimeConnectionId come from the event itself, startedAtMs from the
        // step's wall-clock start, and coreVersion from the event, which the constructor passes
        // through orDefault.
        FlowReport rep = new FlowReport(
                "session",
                s.flowId,
                s.attemptId,
                0,
                0,
                0,
                s.connectionId,
                s.cycleId,
                e.startWallMs,
                0L,
                srv != null ? srv.uid : "",
                srv != null ? srv.ip : "",
                srv != null ? srv.actualTarget : "unknown",
                srv != null ? srv.port : 0,
                srv != null ? srv.protocol : null,
                srv != null ? srv.routeKind : null,
                srv != null ? srv.corePath : null,
                s.coreVersion,
                srv != null ? srv.streamSecurity : "unknown",
                srv != null ? srv.transport : "unknown",
                srv != null ? srv.xrayFlow : "",
                srv != null ? srv.runtimeMode : "unknown",
                s.connectMode,
                s.clientCountry,
                s.countrySource,
                s.networkType,
                now,
                null,
                "",
                "",
                "unknown",
                null
        );
        // e.asn must be a String or null for this cast to succeed.
        rep.clientAsn = (String) e.asn;
        // appVersion and appBuild come from the SessionEvent, which fromRecord fills from its
        // TrafficRecord, not from a FlowContext.
        rep.appVersion = s.appVersion;
        rep.appBuild = s.appBuild;
        return rep;
    }
}
