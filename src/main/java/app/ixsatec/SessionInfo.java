/*
 * Holds the identity of one connection attempt: a capped session name, generation, server key,
 * protocol tag and outbound tag. It also supplies static helpers for protocol naming, hex
 * encoding, whitespace tests and trimming truncation. protocolOf derives the protocol from a
 * HaloServer, and SessionManager2.start passes that result in as the tag. The only mutable state
 * lives in tornDown and label, which are atomics; SessionManager2 flips tornDown exactly once
 * through compareAndSet.
 */
package app.ixsatec;

import com.fenrivel.haloswan.ui.model.HaloServer;

import app.network.MediaDecoderAdapter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("unused")
public final class SessionInfo {
    public static final char[] HEX = "0123456789abcdef".toCharArray();
    public final String sessionName;
    public final long generation;
    public final String serverKey;
    public final String tag;
    public final String outboundTag;
    public final AtomicBoolean tornDown = new AtomicBoolean(false);
    public final AtomicReference label = new AtomicReference("");

    /**
     * Text arguments are trimmed and length-capped through truncate, and a null serverKey becomes
     * "". outboundTag is taken as-is from d.tertiary.
     */
    public SessionInfo(String session, String operation, long generation, String serverKey, String bridgeRemark, String bridgeDomain, int bridgePort, String tag, String pathKind, String regionCode, String regionLabel, String networkType, String clientLabel, MediaDecoderAdapter d, String bridgeType) {
        this.sessionName = truncate(64, session);
        truncate(64, operation);
        this.generation = generation;
        this.serverKey = Objects.toString(serverKey, "");
        truncate(128, bridgeRemark);
        String bridgeDomain2 = truncate(128, bridgeDomain);
        // The port is clamped to 0..65535, so 70000 becomes 65535 and -1 becomes 0.
        int bridgePort2 = Math.max(0, Math.min(65535, bridgePort));
        // The 24-character cap matches the cap normalizeProtocol applies to unrecognised names.
        this.tag = truncate(24, tag);
        truncate(16, pathKind);
        truncate(8, regionCode).toUpperCase(Locale.ROOT);
        truncate(16, regionLabel);
        truncate(16, networkType);
        truncate(32, clientLabel);
        this.outboundTag = (String) d.tertiary;
        String bridgeType2 = truncate(64, bridgeType);
        String bridgeRemark2 = truncate(24, tag);
        String bridgeDomain3 = truncate(128, bridgeDomain2);
        String bridgePort3 = Integer.toString(bridgePort2);
        String bridgeType3 = truncate(16, (String) d.secondary);
        String outboundTag2 = truncate(32, (String) d.primary);
        String bridgeRemark3 = truncate(64, bridgeType2);
        // Any failure from the digest is swallowed, so hashing never makes construction fail.
        try {
            String key = String.join("\u001F", bridgeRemark2, bridgeDomain3, bridgePort3, bridgeType3, outboundTag2, bridgeRemark3);
            toHex(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception | LinkageError e) {
        }
    }

    /**
     * A null or blank str falls back to fallback, and with both null the result is "unknown". A
     * blank fallback trims to "". Aliases map to canonical names: "h", "hy2" and "hysteria2" go to
     * "hysteria2"; "ik2" or anything containing "ikev2" goes to "ikev2"; r, t, w, g and x go to
     * reality, tls, ws, grpc and xhttp. Any other value is trimmed, lowercased and capped at 24
     * characters, so " VL-X " gives "vl-x".
     */
    public static String normalizeProtocol(String str, String fallback) {
        String protocol = str;
        boolean z = protocol == null || protocol.isBlank();
        String protocol2 = z ? fallback : str;
        if (protocol2 == null) {
            return "unknown";
        }
        String protocol3 = protocol2.trim().toLowerCase(Locale.ROOT);
        return ("ik2".equals(protocol3) || "ikev2".equals(protocol3) || protocol3.contains("ikev2")) ? "ikev2" : ("hy2".equals(protocol3) || "h".equals(protocol3) || "hysteria2".equals(protocol3)) ? "hysteria2" : "r".equals(protocol3) ? "reality" : "t".equals(protocol3) ? "tls" : "w".equals(protocol3) ? "ws" : "g".equals(protocol3) ? "grpc" : "x".equals(protocol3) ? "xhttp" : truncate(24, protocol3);
    }

    // Lower-case hex of at most the first 12 bytes.
    public static String toHex(byte[] digest) {
        int count = Math.min(digest.length, 12);
        char[] chars = new char[count * 2];
        for (int i = 0; i < count; i++) {
            // Masking with 255 turns the signed byte into 0..255, so -81 becomes 175, written as
            // "af".
            int v = digest[i] & 255;
            int o = i * 2;
            char[] cArr = HEX;
            chars[o] = cArr[v >>> 4];
            chars[o + 1] = cArr[v & 15];
        }
        return new String(chars);
    }

    /**
     * Walks the text by code point, so surrogate pairs are skipped as one unit. A null or empty
     * string gives false.
     */
    public static boolean hasNonWhitespace(String text) {
        if (text == null) {
            return false;
        }
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            if (Character.isWhitespace(cp)) {
                i += Character.charCount(cp);
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Any selected protocol other than "old" is normalized with serverProtocol as the fallback.
     * For "old", a rayNet transport wins when its port is positive, and ws also accepts the plain
     * serverPort. After that, serverProtocol codes map to ikev2, hysteria2, reality (only VL-R
     * with reality security) or tls. Anything left over goes through normalizeProtocol, which
     * returns "old" itself.
     */
    public static String protocolOf(HaloServer server) {
        if (server == null) {
            return "unknown";
        }
        String selected = server.getCurrentProtocol();
        if (!"old".equals(selected)) {
            return normalizeProtocol(selected, server.serverProtocol);
        }
        if ("ws".equals(server.rayNet) && (server.serverPortWs > 0 || server.serverPort > 0)) {
            return "ws";
        }
        if ("grpc".equals(server.rayNet) && server.serverPortGrpc > 0) {
            return "grpc";
        }
        if ("xhttp".equals(server.rayNet) && server.serverPortXhttp > 0) {
            return "xhttp";
        }
        if ("IKEv1/IKEv2".equals(server.serverProtocol) || "IK2".equals(server.serverProtocol) || "IK3".equals(server.serverProtocol)) {
            return "ikev2";
        }
        if ("SX-H2".equals(server.serverProtocol) || "VL-H2".equals(server.serverProtocol)) {
            return "hysteria2";
        }
        if ("VL-R".equals(server.serverProtocol) && "reality".equals(server.raySslSecurity)) {
            return "reality";
        }
        return ("VL".equals(server.serverProtocol) || "VL-X".equals(server.serverProtocol) || "VL-R".equals(server.serverProtocol)) ? "tls" : normalizeProtocol(selected, server.serverProtocol);
    }

    /**
     * Spaces are trimmed before measuring, so they do not count against maxLen; null becomes "".
     */
    public static String truncate(int maxLen, String str) {
        if (str == null) {
            return "";
        }
        String trimmed = str.trim();
        return trimmed.length() > maxLen ? trimmed.substring(0, maxLen) : trimmed;
    }
}
