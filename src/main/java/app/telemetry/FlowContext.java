package app.telemetry;

import app.authflow.AuthInfo;
import com.fenrivel.haloswan.vpn.observability.VpnConnectionObservability;

import java.util.LinkedHashSet;
import java.util.List;

public final class FlowContext {
    public final String id;
    public final String host;
    public final GeoInfo geo;
    public final List<String> tags;
    public final long startTime;
    public final long endTime;
    public final long duration;

    public boolean dropped;
    public final int limit;

    public String label;
    /**
     * Fixed version and build strings. FlowReport copies them into uid and traceId.
     */
    public final String version = VpnConnectionObservability.clampVersion("20.2.0");
    public final String build = String.valueOf(200200);
    public TrafficRecord primary;
    public TrafficRecord secondary;
    public int attempts;
    public int retryCount;
    /**
     * Insertion-ordered. FlowReport reports only its size, as pendingCount.
     */
    public final LinkedHashSet pendingItems = new LinkedHashSet();
    public boolean connected;
    public boolean closed;
    public AuthInfo listener;
    /**
     * -1 means unset for lastUpdated and attemptId, and status starts as "unknown". FlowReport
     * copies status and attemptId unchanged.
     */
    public long lastUpdated = -1L;
    public String status = "unknown";
    public long attemptId = -1L;

    public FlowContext(String id, String host, GeoInfo geo, List<String> tags,
                long startTime, long endTime, long duration, boolean dropped, int limit) {
        this.id = id;
        this.host = host;
        this.geo = geo;
        this.tags = tags;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
        this.dropped = dropped;
        this.limit = limit;
    }
}
