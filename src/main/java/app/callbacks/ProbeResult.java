/*
 * Immutable outcome of one probe whose constructor normalises its inputs: variant 1 covers SOCKS
 * and HTTP probes and any other variant covers tunnel probes, and in both the status is forced
 * onto a fixed list and latency is floored at -1.
 */
package app.callbacks;

public final class ProbeResult {
    public final boolean success;
    public final long latencyMs;
    public final String status;
    public final String detail;

    public ProbeResult(boolean success, long latencyMs, String status, String detail, int variant) {
        switch (variant) {
            case 1:
                this.success = success;
                // Floors latency at -1, so the -1 used by failure stays -1 and a lower value such
                // as -5 also becomes -1.
                this.latencyMs = Math.max(-1L, latencyMs);
                // A status off the list falls back to a fixed value; for example failure("FOO",
                // "x") yields SOCKS_NEGOTIATION_FAILED with an empty detail.
                this.status = success
                        ? ("OK_204".equals(status) || "OK_2XX".equals(status) ? status : "OK")
                        : ("SOCKS_NOT_READY".equals(status)
                                || "SOCKS_NEGOTIATION_FAILED".equals(status)
                                || "PROXY_DNS_FAILED".equals(status)
                                || "TLS_HANDSHAKE_FAILED".equals(status)
                                || "HTTP_TIMEOUT".equals(status)
                                || "HTTP_INVALID_STATUS".equals(status)
                                || "HTTP_FAILED".equals(status)
                                || "INCOMPLETE".equals(status)
                                || "RACE_CANCELLED".equals(status)
                                ? status : "SOCKS_NEGOTIATION_FAILED");
                // only error ids of the form e1_<24 hex digits> are kept on failures
                this.detail = !success && detail != null && detail.matches("e1_[0-9a-f]{24}") ? detail : "";
                return;
            default:
                this.success = success;
                this.latencyMs = Math.max(-1L, latencyMs);
                // Success always reads OK in this branch, and an unknown failure status becomes
                // TUN_HTTP_FAILED.
                this.status = success
                        ? "OK"
                        : ("TUN_DNS_FAILED".equals(status)
                                || "TUN_TLS_FAILED".equals(status)
                                || "TUN_TIMEOUT".equals(status)
                                || "TUN_HTTP_FAILED".equals(status)
                                ? status : "TUN_HTTP_FAILED");
                // Unlike variant 1, failure detail is kept exactly as given; only a null detail or
                // a success gives an empty string.
                this.detail = success || detail == null ? "" : detail;
                return;
        }
    }

    /**
     * Shorthand for a variant-1 failure with latency -1, so the status and detail filters of
     * variant 1 apply.
     */
    public static ProbeResult failure(String status, String detail) {
        return new ProbeResult(false, -1L, status, detail, 1);
    }
}
