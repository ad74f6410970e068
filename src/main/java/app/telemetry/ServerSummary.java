/*
 * Holds an immutable summary of a server's identity, location, priority and connection settings,
 * with a fallback for missing text values. EMPTY is a shared placeholder built through the same
 * constructor.
 */
package app.telemetry;

import com.fenrivel.haloswan.vpn.observability.VpnConnectionObservability;

public final class ServerSummary {
    /**
     * EMPTY's values match the constructor's own fallbacks: null id, name and source, empty
     * location fields and path, priority 0, fingerprint "not_applicable", and "unknown" for the
     * rest.
     */
    public static final ServerSummary EMPTY = new ServerSummary(
            null, null, null, "", "", "", 0, "unknown", "unknown", "unknown", "unknown", "unknown",
            "unknown", "unknown", "not_applicable", "", "unknown", "unknown"
    );

    public final String id;
    public final String name;
    public final String source;
    public final String region;
    public final String country;
    public final String city;
    public final int priority;
    public final String network;
    public final String protocol;
    public final String security;
    public final String transport;
    public final String mode;
    public final String tlsMode;
    public final String flow;
    public final String fingerprint;
    public final String path;
    public final String alpn;
    public final String userAgent;

    public ServerSummary(String id, String name, String source, String region,
                         String country, String city, int priority, String network,
                         String protocol, String security, String transport, String mode,
                         String tlsMode, String flow, String fingerprint,
                         String path, String alpn, String userAgent) {
        // id, name and source are the only fields stored without a fallback, so they may be null,
        // as they are in EMPTY.
        this.id = id;
        this.name = name;
        this.source = source;
        this.region = VpnConnectionObservability.orDefault(region, "");
        this.country = VpnConnectionObservability.orDefault(country, "");
        this.city = VpnConnectionObservability.orDefault(city, "");
        // Negative priorities clamp to 0, so -3 becomes 0.
        this.priority = Math.max(0, priority);
        this.network = VpnConnectionObservability.orDefault(network, "unknown");
        this.protocol = VpnConnectionObservability.orDefault(protocol, "unknown");
        this.security = VpnConnectionObservability.orDefault(security, "unknown");
        this.transport = VpnConnectionObservability.orDefault(transport, "unknown");
        this.mode = VpnConnectionObservability.orDefault(mode, "unknown");
        this.tlsMode = VpnConnectionObservability.orDefault(tlsMode, "unknown");
        this.flow = VpnConnectionObservability.orDefault(flow, "unknown");
        // fingerprint alone falls back to "not_applicable", and the location fields and path fall
        // back to "". Every other text field falls back to "unknown".
        this.fingerprint = VpnConnectionObservability.orDefault(fingerprint, "not_applicable");
        this.path = VpnConnectionObservability.orDefault(path, "");
        this.alpn = VpnConnectionObservability.orDefault(alpn, "unknown");
        this.userAgent = VpnConnectionObservability.orDefault(userAgent, "unknown");
    }
}
