/*
 * Holds an immutable geo and network snapshot for a connection. FlowReport.fromFlow and
 * SessionEvent.fromRecord copy its connect mode, country, country source and network type, and
 * both need it to be non-null. Neither method reads prioritySuccessRatio or challengerRttRatio.
 */
package app.telemetry;

import com.fenrivel.haloswan.vpn.observability.VpnConnectionObservability;

public final class GeoInfo {
    public final String connectMode;
    public final String networkType;
    public final String country;
    public final String countrySource;
    public final double prioritySuccessRatio;
    public final double challengerRttRatio;

    /**
     * Text fields fall back via orDefault: connectMode to "external", the others to "unknown".
     * The ratios are kept as given.
     */
    public GeoInfo(String connectMode, String networkType, String country, String countrySource, double prioritySuccessRatio, double challengerRttRatio) {
        this.connectMode = VpnConnectionObservability.orDefault(connectMode, "external");
        this.networkType = VpnConnectionObservability.orDefault(networkType, "unknown");
        this.country = VpnConnectionObservability.orDefault(country, "unknown");
        this.countrySource = VpnConnectionObservability.orDefault(countrySource, "unknown");
        this.prioritySuccessRatio = prioritySuccessRatio;
        this.challengerRttRatio = challengerRttRatio;
    }
}
