package app.report;

import android.os.Bundle;

import app.callbacks.VpnAnalytics;
import app.network.MediaDecoderAdapter;
import app.session.SessionInfo;

/**
 * The report of one finished connection attempt (HaloCallbacks.reportConnectionResult), sent as a
 * "vpn_connection_report" analytics event when run: the server IP and node of the attempt, its
 * outcome, the network it ran on and whether a failure counts as the server's.
 */
public final class ProxyProfileAdapter implements Runnable {
    public final MediaDecoderAdapter stats;
    public final boolean success;
    public final long reportedAtMs;
    public final String networkId;
    public final long elapsedRealtime;
    public final boolean networkConnected;
    public final boolean serverFailure;

    public ProxyProfileAdapter(MediaDecoderAdapter stats, boolean success, long reportedAtMs, String networkId,
                               long elapsedRealtime, boolean networkConnected, boolean serverFailure) {
        this.stats = stats;
        this.success = success;
        this.reportedAtMs = reportedAtMs;
        this.networkId = networkId;
        this.elapsedRealtime = elapsedRealtime;
        this.networkConnected = networkConnected;
        this.serverFailure = serverFailure;
    }

    @Override
    public void run() {
        SessionInfo session = (SessionInfo) stats.primary;
        Bundle bundle = new Bundle();
        bundle.putString("server_ip", String.valueOf(stats.secondary));
        bundle.putString("node", String.valueOf(stats.tertiary));
        bundle.putString("result", success ? "success" : "failed");
        bundle.putString("network_type", session.networkType);
        bundle.putString("network_id", networkId);
        bundle.putLong("network_connected", networkConnected ? 1L : 0L);
        bundle.putLong("server_failure", serverFailure ? 1L : 0L);
        bundle.putLong("reported_at_ms", reportedAtMs);
        VpnAnalytics.logEventSafely(bundle, "vpn_connection_report");
    }
}
