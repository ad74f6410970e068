package app.session;

/**
 * The live VPN session that telemetry (VpnConnectionObservability) keeps after an attempt
 * connected: its summary (an app.telemetry.SessionEvent), when it started, the client's AS number,
 * and whether it has ended.
 */
public final class SessionStep {
    public final Object session;
    public final long startElapsedMs;
    public final long startWallMs;
    public final Object asn;
    public boolean ended;

    public SessionStep(Object session, long startElapsedMs, long startWallMs, Object asn) {
        this.session = session;
        this.startElapsedMs = startElapsedMs;
        this.startWallMs = startWallMs;
        this.asn = asn;
    }
}
