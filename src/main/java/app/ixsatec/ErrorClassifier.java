/*
 * Maps raw VPN error text to one of a fixed set of error codes, sorts codes into coarse
 * categories, and builds a short fingerprint of a redacted message. classify normalizes the
 * protocol name and the error text. It returns the error unchanged when it is already a known
 * code; otherwise it tests ordered keyword groups, and protocol-specific rules run before the
 * generic ones. fingerprint hashes the output of sanitize, which blanks known codes and swaps
 * variable details for placeholders, so messages that differ only in addresses or numbers share a
 * fingerprint. Every method is static, and the only state is the constant code set.
 */
package app.ixsatec;

import androidx.room.c0_2;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

public abstract class ErrorClassifier {
    /**
     * Holds the 23 codes classify can produce, and every code classify returns is in it. Feeding a
     * returned code back into classify therefore gives the same code, and sanitize turns such a
     * code into an empty string.
     */
    public static final HashSet KNOWN_CODES = new HashSet(Arrays.asList("LOCAL_PROXY_LOOP", "LOCAL_PROXY_DEGRADED", "CLIENT_DATA_PATH_FAILED", "HY2_AUTH_FAILED", "HY2_CONFIG_INVALID", "HY2_UDP_TIMEOUT", "INVALID_USER", "OUTBOUND_DNS_FAILED", "OUTBOUND_TIMEOUT", "CONNECTION_RESET", "TLS_HANDSHAKE_FAILED", "OUTBOUND_CONNECT_FAILED", "REALITY_CONFIG_INVALID", "REALITY_HANDSHAKE_FAILED", "XTLS_FLOW_MISMATCH", "WS_PATH_REJECTED", "XHTTP_CONFIG_INVALID", "XHTTP_PATH_REJECTED", "XHTTP_TRANSPORT_FAILED", "GRPC_TRANSPORT_FAILED", "PROTOCOL_CONFIG_INVALID", "CORE_INIT_FAILED", "PROBE_FAILED"));

    /**
     * The match is case-sensitive, so callers lowercase the text first. An empty needles array
     * gives false; with any needle, str must be non-null.
     */
    public static boolean containsAny(String str, String... needles) {
        for (String needle : needles) {
            if (str.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks run in order and the first hit wins. HY2_CONFIG_INVALID and XTLS_FLOW_MISMATCH are
     * CONFIG, INVALID_USER is AUTH, CONNECTION_RESET is NETWORK_PATH through CONNECT, and
     * XHTTP_TRANSPORT_FAILED is HANDSHAKE. CLIENT_DATA_PATH_FAILED matches none of the keywords
     * and lands on CORE. code must not be null.
     */
    public static String category(String code) {
        String normalized = code.toUpperCase(Locale.ROOT);
        if (normalized.contains("CONFIG") || normalized.contains("PARSE") || normalized.contains("FLOW")) {
            return "CONFIG";
        }
        if (normalized.contains("AUTH") || normalized.contains("USER")) {
            return "AUTH";
        }
        if (normalized.contains("DNS")) {
            return "DNS";
        }
        if (normalized.contains("TIMEOUT") || normalized.contains("UNREACHABLE") || normalized.contains("CONNECT") || normalized.contains("RESET")) {
            return "NETWORK_PATH";
        }
        if (normalized.contains("TLS") || normalized.contains("REALITY") || normalized.contains("HANDSHAKE") || normalized.contains("PATH_REJECTED") || normalized.contains("GRPC") || normalized.contains("XHTTP")) {
            return "HANDSHAKE";
        }
        return (normalized.contains("PROXY") || normalized.contains("SOCKS")) ? "LOCAL_PROXY" : "CORE";
    }

    public static String fingerprint(String message) {
        try {
            String sanitized = sanitize(message);
            if (sanitized.isEmpty()) {
                return "";
            }
            MessageDigest digest2 = MessageDigest.getInstance("SHA-256");
            // The fixed prefix and the U+001F separator sit in front of the sanitized text, so the
            // hash covers more than the bare message.
            byte[] digest = digest2.digest(("vpn-error-v1\u001F" + sanitized).getBytes(StandardCharsets.UTF_8));
            char[] chars = "0123456789abcdef".toCharArray();
            // Only the first 12 digest bytes are used, each written as a high nibble then a low
            // nibble.
            char[] out = new char[24];
            for (int i = 0; i < 12; i++) {
                int v = digest[i] & 255;
                int o = i * 2;
                out[o] = chars[v >>> 4];
                out[o + 1] = chars[v & 15];
            }
            return "e1_" + new String(out);
        } catch (Exception | LinkageError e) {
            return "";
        }
    }

    /**
     * Trimming and uppercasing let " hy2_auth_failed " count as known.
     */
    public static boolean isKnownCode(String str) {
        if (str == null) {
            return false;
        }
        return KNOWN_CODES.contains(str.trim().toUpperCase(Locale.ROOT));
    }

    /**
     * Returns a c0_2 holding the chosen code and a flag. The flag is true for every matched code
     * and false only for the final fallback, where z picks CORE_INIT_FAILED over PROBE_FAILED.
     */
    public static c0_2 classify(String event, String error, boolean z) {
        String profile = event == null ? "" : event.trim().toLowerCase(Locale.ROOT);
        // Dashes and underscores are removed before matching, so "VL-H2", "vl_h2" and "vlh2" all
        // become "hy2". A name that matches no alias stays in this stripped form.
        String proto = profile.replace("-", "").replace("_", "");
        if (proto.equals("h") || proto.equals("hy2") || proto.equals("vlh2") || proto.equals("sxh2") || proto.contains("hysteria2")) {
            proto = "hy2";
        } else if (proto.equals("r") || proto.contains("reality")) {
            proto = "reality";
        } else if (proto.equals("w") || proto.equals("ws") || proto.contains("websocket")) {
            proto = "ws";
        } else if (proto.equals("x") || proto.contains("xhttp")) {
            proto = "xhttp";
        } else if (proto.equals("g") || proto.contains("grpc")) {
            proto = "grpc";
        } else if (proto.equals("t") || proto.equals("tls")) {
            proto = "tls";
        }
        String err = error == null ? "" : error.trim().toLowerCase(Locale.ROOT);
        String normalizedError = err;
        // An error that is itself a known code, in any case and with surrounding spaces, is
        // returned at once with flag true.
        String errCode = normalizedError == null ? "" : normalizedError.trim().toUpperCase(Locale.ROOT);
        if (KNOWN_CODES.contains(errCode)) {
            return new c0_2(errCode, true);
        }
        if (containsAny(normalizedError, "local_proxy_loop", "socks5_loop")) {
            return new c0_2("LOCAL_PROXY_LOOP", true);
        }
        if (normalizedError.contains("local_proxy_degraded")) {
            return new c0_2("LOCAL_PROXY_DEGRADED", true);
        }
        // Only an error equal to "connect_failed" matches here. Longer text containing it falls
        // through to the later rules.
        if ("connect_failed".equals(normalizedError) || normalizedError.contains("client_data_path_failed")) {
            return new c0_2("CLIENT_DATA_PATH_FAILED", true);
        }
        // Each flag is computed once over the lowercased error, and the ordered rules below read
        // them.
        boolean isAuth = containsAny(normalizedError, "invalid user", "unknown user", "invalid uuid", "authentication", "unauthorized", "auth failed", "password", "forbidden");
        boolean isConfig = containsAny(normalizedError, "failed to parse", "invalid protocol", "invalid header", "malformed", "config_failed", "config invalid", "unknown transport", "failed to build config");
        boolean isTimeout = containsAny(normalizedError, "timeout", "deadline exceeded", "i/o timeout", "core_timeout", "http_timeout");
        boolean isDns = containsAny(normalizedError, "dns", "resolve", "lookup", "core_dns_failed", "proxy_dns_failed");
        boolean isCert = containsAny(normalizedError, "certificate", "x509", "core_tls_failed", "tls handshake", "tls_handshake", "tls failed", "tls error", "tls alert", "tls verify", "ssl handshake");
        boolean isReset = containsAny(normalizedError, "connection refused", "no route", "network unreachable", "dial tcp", "dial udp", "core_proxy_failed", "socks_negotiation_failed");
        boolean isConnReset = containsAny(normalizedError, "connection reset", "broken pipe", "unexpected eof");
        // Hysteria rules come first, so for hy2 an auth error becomes HY2_AUTH_FAILED rather than
        // INVALID_USER. Any text mentioning udp or quic counts as a UDP timeout, even without a
        // timeout word.
        if ("hy2".equals(proto) || proto.contains("hysteria")) {
            if (isAuth) {
                return new c0_2("HY2_AUTH_FAILED", true);
            }
            if (isConfig) {
                return new c0_2("HY2_CONFIG_INVALID", true);
            }
            if (isTimeout || containsAny(normalizedError, "dial udp", "udp", "quic")) {
                return new c0_2("HY2_UDP_TIMEOUT", true);
            }
        }
        // For xhttp only config errors and HTTP-status words take priority here. Other xhttp
        // errors go through the generic checks first.
        if ("xhttp".equals(proto)) {
            if (isConfig) {
                return new c0_2("XHTTP_CONFIG_INVALID", true);
            }
            if (containsAny(normalizedError, "404", "403", "bad response", "path rejected", "unexpected status", "http status")) {
                return new c0_2("XHTTP_PATH_REJECTED", true);
            }
        }
        // The generic order decides ties. "lookup failed: i/o timeout" gives OUTBOUND_DNS_FAILED
        // because DNS is tested before timeout. With proto "ws", "dial udp: i/o timeout" gives
        // OUTBOUND_TIMEOUT even though isReset is also set.
        if (isAuth) {
            return new c0_2("INVALID_USER", true);
        }
        if (isDns) {
            return new c0_2("OUTBOUND_DNS_FAILED", true);
        }
        if (isTimeout) {
            return new c0_2("OUTBOUND_TIMEOUT", true);
        }
        if (isConnReset) {
            return new c0_2("CONNECTION_RESET", true);
        }
        if (isCert) {
            return new c0_2("TLS_HANDSHAKE_FAILED", true);
        }
        if (isReset) {
            return new c0_2("OUTBOUND_CONNECT_FAILED", true);
        }
        // This rule and the ones below it are reached only when no auth, DNS, timeout, reset, TLS
        // or connect keyword matched.
        if ("xhttp".equals(proto) && containsAny(normalizedError, "xhttp transport", "xhttp outbound", "http/2", "http2", "h2 stream", "stream-one", "packet-up", "unexpected response")) {
            return new c0_2("XHTTP_TRANSPORT_FAILED", true);
        }
        // XTLS_FLOW_MISMATCH needs both a flow-related context (an xtls protocol name, or xtls,
        // vision or flow in the text) and one of the specific mismatch phrases.
        if ((proto.contains("xtls") || containsAny(normalizedError, "xtls", "vision", "flow")) && containsAny(normalizedError, "flow mismatch", "flow_mismatch", "invalid flow", "unsupported flow", "unknown flow", "flow not supported", "failed to apply flow", "xtls-rprx-vision is not supported", "xtls-rprx-direct is not supported", "vision is not supported", "vision unsupported")) {
            return new c0_2("XTLS_FLOW_MISMATCH", true);
        }
        if ("ws".equals(proto) && containsAny(normalizedError, "404", "bad response", "path")) {
            return new c0_2("WS_PATH_REJECTED", true);
        }
        if ("xhttp".equals(proto) && containsAny(normalizedError, "path")) {
            return new c0_2("XHTTP_PATH_REJECTED", true);
        }
        // "h2" is a plain substring test, so any gRPC error text containing those two letters
        // qualifies.
        if ("grpc".equals(proto) && containsAny(normalizedError, "grpc", "http/2", "h2")) {
            return new c0_2("GRPC_TRANSPORT_FAILED", true);
        }
        // Either the protocol or the error text naming reality is enough. The config flag then
        // picks between the two reality codes.
        if ("reality".equals(proto) || normalizedError.contains("reality")) {
            return new c0_2(isConfig ? "REALITY_CONFIG_INVALID" : "REALITY_HANDSHAKE_FAILED", true);
        }
        if (isConfig) {
            return new c0_2("PROTOCOL_CONFIG_INVALID", true);
        }
        // This fallback is the only result carrying flag false.
        return new c0_2(z ? "CORE_INIT_FAILED" : "PROBE_FAILED", false);
    }

    // Strips URLs, credentials, addresses, hosts, paths, tokens and numbers so only the error's shape remains.
    public static String sanitize(String str) {
        if (str == null) {
            return "";
        }
        String sanitized = str.trim();
        // The text is capped at 2048 characters before the regex passes run.
        if (sanitized.length() > 2048) {
            sanitized = sanitized.substring(0, 2048);
        }
        // A bare known code has no fingerprint, because classify already identifies it exactly.
        if (sanitized.isEmpty() || isKnownCode(sanitized)) {
            return "";
        }
        // The order of the passes matters. URLs collapse first, so their hosts and paths are not
        // replaced piece by piece. IPv4 runs before the host pattern, and numbers run last, so
        // digits inside addresses and UUIDs are already gone.
        String sanitized2 = sanitized.toLowerCase(Locale.ROOT).replaceAll("https?://\\S+", "<url>").replaceAll("(password|passwd|token|secret|authorization|uuid|user|email)\\s*[:=]\\s*\\S+", "$1=<redacted>").replaceAll("(invalid user|unknown user|user)\\s+\\S+", "$1 <redacted>").replaceAll("[\"'][^\"']{4,}[\"']", "<value>").replaceAll("[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,}", "<email>").replaceAll("\\b[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}\\b", "<id>").replaceAll("\\b(?:[0-9]{1,3}\\.){3}[0-9]{1,3}\\b", "<ip>").replaceAll("\\b(?:[0-9a-f]{0,4}:){2,}[0-9a-f:]{0,4}\\b", "<ip>").replaceAll("\\b(?:[a-z0-9-]+\\.)+[a-z]{2,}\\b", "<host>").replaceAll("(?i)\\b[a-z]:\\\\\\S+", "<path>").replaceAll("(?:^|\\s)/\\S+", " <path>").replaceAll("\\b[a-z0-9_+/=-]{24,}\\b", "<token>").replaceAll("\\b[0-9]+\\b", "<n>").replaceAll("\\s+", " ").trim();
        // The cleaned text is capped at 256 characters after whitespace collapsing.
        return sanitized2.length() > 256 ? sanitized2.substring(0, 256) : sanitized2;
    }
}
