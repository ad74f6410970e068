/*
 * Defines a fixed set of modes, each paired with a lowercase string; the outer class holds nothing
 * but this enum.
 */
package com.fenrivel.haloswan.vpn.compat;

public final class XrayRuntimeProfile {
    public enum Mode {
        TLS_COMPAT("tls_compat"),
        TLS_VISION("tls_vision"),
        TLS_STANDARD("tls_standard"),
        LOCAL_REALITY("local_reality"),
        BORROWED_REALITY("borrowed_reality"),
        NATIVE_HY2("native_hy2"),
        DIRECT_TLS_FALLBACK("direct_tls_fallback"),
        CDN_TLS_FALLBACK("cdn_tls_fallback"),
        UNKNOWN("unknown");

        /**
         * Matches the constant's name in lowercase, so TLS_VISION carries "tls_vision".
         */
        public final String value;

        Mode(String value) { this.value = value; }
    }
}
