/*
 * Holds the mutable state of one connection flow: its trigger, geo info and candidate servers,
 * start times, sampling, the current and last attempt records, and outcome flags.
 * FlowReport.fromFlow reads it to build a flow report. It takes attempts as attemptCount and
 * startWallMs as startedAtMs, fills the attempt fields from currentAttempt and the final-attempt
 * fields from lastAttempt.
 */
package app.telemetry;

import app.authflow.AuthInfo;
import com.fenrivel.haloswan.vpn.observability.VpnConnectionObservability;

import java.util.LinkedHashSet;
import java.util.List;

public final class FlowContext {
    public final String id;
    public final String trigger;
    public final GeoInfo geo;
    public final List<ServerProfile> candidates;
    public final long startRealtime;
    public final long startWallMs;
    public final long selectionMs;
    public boolean sampled;
    public final int samplePercent;
    public String clientAsn;
    /**
     * Fixed version and build strings. FlowReport copies them into appVersion and appBuild.
     */
    public final String appVersion = VpnConnectionObservability.clampVersion("20.2.0");
    public final String appBuild = String.valueOf(200200);
    public TrafficRecord currentAttempt;
    public TrafficRecord lastAttempt;
    public int skippedRoutes;
    /**
     * attempts is counted apart from attemptedRoutes. If three attempts add routes a, b and a, the
     * report shows attemptCount 3 but nodeCount 2, because the set keeps one copy of each route.
     */
    public int attempts;
    /**
     * Insertion-ordered. FlowReport reports only its size, as nodeCount.
     */
    public final LinkedHashSet<String> attemptedRoutes = new LinkedHashSet<>();
    public boolean connected;
    public boolean closed;
    public boolean planEmitted;
    public AuthInfo lastFailure;
    /**
     * -1 means unset for maxCycleId and nodeListAgeSeconds, and nodeListSource starts as "unknown".
     * FlowReport copies nodeListSource and nodeListAgeSeconds unchanged.
     */
    public long maxCycleId = -1L;
    public String nodeListSource = "unknown";
    public long nodeListAgeSeconds = -1L;

    public FlowContext(String id, String trigger, GeoInfo geo, List<ServerProfile> candidates,
                long startRealtime, long startWallMs, long selectionMs, boolean sampled, int samplePercent) {
        this.id = id;
        this.trigger = trigger;
        this.geo = geo;
        this.candidates = candidates;
        this.startRealtime = startRealtime;
        this.startWallMs = startWallMs;
        this.selectionMs = selectionMs;
        this.sampled = sampled;
        this.samplePercent = samplePercent;
    }
}
