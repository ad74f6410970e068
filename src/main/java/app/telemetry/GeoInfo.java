package app.telemetry;

import com.fenrivel.haloswan.vpn.observability.VpnConnectionObservability;

public final class GeoInfo {
    public final String source;
    public final String isp;
    public final String city;
    public final String region;
    public final double latitude;
    public final double longitude;

    /**
     * Text fields fall back via orDefault: source to "external", the others to "unknown".
     * Coordinates are kept as given.
     */
    public GeoInfo(String source, String isp, String city, String region, double latitude, double longitude) {
        this.source = VpnConnectionObservability.orDefault(source, "external");
        this.isp = VpnConnectionObservability.orDefault(isp, "unknown");
        this.city = VpnConnectionObservability.orDefault(city, "unknown");
        this.region = VpnConnectionObservability.orDefault(region, "unknown");
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
