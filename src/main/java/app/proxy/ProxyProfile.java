/*
 * Describes a proxy connection as normalized, length-capped labels: protocol, alias, transport,
 * security, flow, mode, server name, host and port. fromServer derives those labels from a
 * HaloServer's settings, while resolveTransport, resolveMode and resolveXhttpMode classify values
 * read from an Xray-style JSON config. normalizeProtocol and transportOf map loose aliases to
 * canonical names and their underlying network. The JSON helpers return null, an empty string or 0
 * for missing or mistyped nodes instead of throwing, so calls such as getFlow can chain them
 * without checks.
 */
package app.proxy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.vpn.compat.XrayRuntimeProfile.Mode;
import com.fenrivel.haloswan.vpn.transport.TransportProfileParser;

import java.util.Locale;

public final class ProxyProfile {
    public final String protocol;
    public final String alias;
    public final String transport;
    public final String security;
    public final String serverName;
    public final String host;
    public final int port;
    public final String flow;
    public final Object mode;

    /**
     * Normalizes and length-limits every value; ports outside 1..65535 become 0. (A second
     * constructor, taking a RuntimeMode that exists nowhere, stands in leftout/app/proxy/ProxyProfile.java.)
     */
    public ProxyProfile(String protocol, String alias, String transport, String security, String flow, Mode mode,
                        String serverName, String host, int port) {
        // Both protocol and alias pass through normalizeProtocol, so "Hy-2" is stored as
        // "hysteria2"; the other labels are only trimmed, lower-cased and cut, e.g. a 40-char flow
        // keeps its first 32 chars.
        this.protocol = truncate(24, normalizeProtocol(protocol));
        this.alias = truncate(24, normalizeProtocol(alias));
        this.transport = truncate(24, normalize(transport));
        this.security = truncate(16, normalize(security));
        this.flow = truncate(32, normalize(flow));
        this.mode = mode;
        this.serverName = truncate(100, serverName == null ? "not_applicable" : serverName);
        this.host = truncate(255, host == null ? "" : host.trim().toLowerCase(Locale.US));
        // Out-of-range ports collapse to 0, e.g. 70000 or -1 both become 0 while 443 is kept.
        this.port = port <= 0 || port > 65535 ? 0 : port;
    }

    /** Creates a profile for the given protocol with every other value unknown. */
    public static ProxyProfile unknownProfile(String protocol) {
        // The alias "unknown" survives normalizeProtocol unchanged, and port 0 plus host "" give
        // the empty-endpoint values.
        return new ProxyProfile(
                protocol, "unknown", "unknown", "unknown",
                "",
                Mode.UNKNOWN,
                "unknown", "", 0
        );
    }

    /**
     * Builds a profile for the given transport key from the server's settings.
     */
    public static ProxyProfile fromServer(HaloServer server, String transport) {
        // Security comes from the transport key: "reality" gives "reality", the five keys tls, ws,
        // grpc, xhttp and hysteria2 give "tls", and anything else, including null, gives "none".
        String security;
        if ("reality".equals(transport)) {
            security = "reality";
        } else if (!"tls".equals(transport) && !"ws".equals(transport) && !"grpc".equals(transport)
                && !"xhttp".equals(transport) && !"hysteria2".equals(transport)) {
            security = "none";
        } else {
            security = "tls";
        }
        // An xhttp transport is raised to "reality" only when the server itself is configured as
        // xhttp with reality security.
        if (server != null && "xhttp".equals(transport) && "xhttp".equals(server.rayNet)
                && "reality".equals(server.raySslSecurity)) {
            security = "reality";
        }
        String flow = "";
        // Flow is filled only for tls and reality. For reality it is always copied; for tls it is
        // dropped when the server uses "xtls" security or the "xtls-rprx-direct" flow, so
        // "XTLS-RPRX-Vision" becomes "xtls-rprx-vision" but "xtls-rprx-direct" becomes "".
        if (server != null && ("tls".equals(transport) || "reality".equals(transport))) {
            if (!"tls".equals(transport) || !"tls".equals(security)
                    || (!"xtls".equalsIgnoreCase(normalize(server.raySslSecurity))
                    && !"xtls-rprx-direct".equalsIgnoreCase(normalize(server.serverFlow)))) {
                flow = normalize(server.serverFlow);
            }
        }
        Mode mode = Mode.UNKNOWN;
        if (server != null) {
            // Reality is local when the normalized SNI is non-empty and matches the server domain,
            // e.g. SNI "a.com" and domain " A.com" give LOCAL_REALITY; an empty SNI always gives
            // BORROWED_REALITY.
            if ("reality".equals(transport) || ("xhttp".equals(transport) && "reality".equals(security))) {
                String sni = normalize(server.serverSni);
                String domain = normalize(server.serverDomain);
                mode = !sni.isEmpty() && sni.equalsIgnoreCase(domain)
                        ? Mode.LOCAL_REALITY : Mode.BORROWED_REALITY;
            } else if ("tls".equals(transport)) {
                // The xtls check comes first, so an xtls server is TLS_COMPAT whatever the flow;
                // otherwise the flow derived above picks TLS_VISION or TLS_STANDARD.
                mode = "xtls".equalsIgnoreCase(normalize(server.raySslSecurity)) ? Mode.TLS_COMPAT
                        : "xtls-rprx-vision".equalsIgnoreCase(flow)
                        ? Mode.TLS_VISION : Mode.TLS_STANDARD;
            } else if ("hysteria2".equals(transport)) {
                mode = Mode.NATIVE_HY2;
            } else if ("ws".equals(transport) || "grpc".equals(transport) || "xhttp".equals(transport)) {
                String cfDomain = server.serverCfDomain;
                boolean usesCdn = false;
                if (cfDomain != null) {
                    // Scans by code point for any non-whitespace character, so a CDN domain of "
                    // " counts as absent and " cdn.example " counts as present.
                    for (int i = 0, n = cfDomain.length(); i < n; ) {
                        int cp = cfDomain.codePointAt(i);
                        if (!Character.isWhitespace(cp)) {
                            usesCdn = true;
                            break;
                        }
                        i += Character.charCount(cp);
                    }
                }
                mode = usesCdn ? Mode.CDN_TLS_FALLBACK : Mode.DIRECT_TLS_FALLBACK;
            }
        }
        // The transport key serves as both protocol and alias; the server name is the
        // TransportProfileParser profile key (capped at 100 chars), and host and port are left
        // empty and 0.
        return new ProxyProfile(transport, transport, transportOf(transport), security,
                flow, mode, TransportProfileParser.buildProfileKey(server, transport), "", 0);
    }

    /**
     * Checks run in a fixed order: hysteria-like protocol or network first, then reality security,
     * which keeps xhttp but maps everything else to "reality", then ws, grpc or xhttp networks,
     * then tls over tcp. For example vless/tcp/reality gives "reality", and ws with tls gives
     * "ws". Otherwise "old" becomes "unknown" and any other fallback, including null, is returned
     * as given.
     */
    public static String resolveTransport(String fallback, String rayProtocol, String rayNetwork, String security) {
        String protocol = normalize(rayProtocol);
        String network = normalize(rayNetwork);
        String secMode = normalize(security);
        if ("hysteria".equals(protocol) || "hysteria".equals(network) || "hysteria2".equals(protocol) || "hy2".equals(protocol)) {
            return "hysteria2";
        }
        if ("reality".equals(secMode)) {
            return "xhttp".equals(network) ? "xhttp" : "reality";
        }
        if ("ws".equals(network) || "grpc".equals(network) || "xhttp".equals(network)) {
            return network;
        }
        if ("tls".equals(secMode) && "tcp".equals(network)) {
            return "tls";
        }
        return "old".equals(fallback) ? "unknown" : fallback;
    }

    /**
     * Unlike fromServer, this works from config values: reality locality compares the domain with
     * the given serverName, and CDN use requires the CDN domain to equal wsHost. The reality, tls
     * and ws/grpc/xhttp branches read fields from server, so it must not be null there.
     */
    public static Mode resolveMode(HaloServer server, String transport, String security, String flow, String wsHost, String serverName) {
        if ("reality".equals(transport) || ("xhttp".equals(transport) && "reality".equals(security))) {
            String domain = normalize(server.serverDomain);
            String sni = normalize(serverName);
            return !domain.isEmpty() && domain.equals(sni) ? Mode.LOCAL_REALITY : Mode.BORROWED_REALITY;
        }
        if ("tls".equals(transport)) {
            String normalizedFlow = normalize(flow);
            // The udp443 variant of the vision flow counts as vision here too.
            if ("xtls-rprx-vision".equals(normalizedFlow) || "xtls-rprx-vision-udp443".equals(normalizedFlow)) {
                return Mode.TLS_VISION;
            }
            if ("xtls".equals(normalize(server.raySslSecurity)) || "xtls-rprx-direct".equals(normalizedFlow)) {
                return Mode.TLS_COMPAT;
            }
            // A tls transport whose security is not "tls" and has no recognized flow falls back to
            // TLS_COMPAT.
            return "tls".equals(normalize(security)) ? Mode.TLS_STANDARD : Mode.TLS_COMPAT;
        }
        if ("hysteria2".equals(transport)) {
            return Mode.NATIVE_HY2;
        }
        if ("ws".equals(transport) || "grpc".equals(transport) || "xhttp".equals(transport)) {
            String cfDomain = normalize(server.serverCfDomain);
            boolean usesCdn = !cfDomain.isEmpty() && cfDomain.equals(normalize(wsHost));
            return usesCdn ? Mode.CDN_TLS_FALLBACK : Mode.DIRECT_TLS_FALLBACK;
        }
        return Mode.UNKNOWN;
    }

    /**
     * Non-xhttp transports get the plain profile key; xhttp ones get a shape built from the
     * protocol, the xhttpSettings mode and whether padding is set.
     */
    public static String resolveXhttpMode(HaloServer server, String transport, String rayProtocol, JsonObject root) {
        if (!"xhttp".equals(transport)) {
            return TransportProfileParser.buildProfileKey(server, transport);
        }
        JsonObject xhttpSettings = getObject(root, "xhttpSettings");
        String shape = getString(xhttpSettings, "mode");
        JsonObject extra = getObject(xhttpSettings, "extra");
        String xPaddingBytes = getString(extra, "xPaddingBytes");
        // Padding counts only when extra holds a primitive xPaddingBytes with non-empty text, e.g.
        // "100-1000" or 0 enable it, while "" or an object value do not.
        boolean paddingEnabled = extra != null && extra.has("xPaddingBytes") && !xPaddingBytes.isEmpty();
        String protocol = normalize(rayProtocol);
        return TransportProfileParser.buildXhttpShape(protocol.isEmpty() ? "unknown" : protocol, shape, paddingEnabled);
    }

    /**
     * Hyphens and underscores are stripped before matching, so "hy-2" becomes "hy2" and
     * "web_socket" becomes "websocket". Hysteria2 is tested before reality, tls, ws, grpc and
     * xhttp, so the first rule that matches wins.
     */
    public static String normalizeProtocol(String value) {
        String normalized = normalize(value).replace("-", "").replace("_", "");
        if (normalized.isEmpty()) {
            return "unknown";
        }
        if ("h".equals(normalized) || "hy2".equals(normalized) || normalized.contains("hysteria2")) {
            return "hysteria2";
        }
        if ("t".equals(normalized) || "tls".equals(normalized)) {
            return "tls";
        }
        if ("r".equals(normalized) || normalized.contains("reality")) {
            return "reality";
        }
        if ("w".equals(normalized) || "ws".equals(normalized) || normalized.contains("websocket")) {
            return "ws";
        }
        if ("g".equals(normalized) || normalized.contains("grpc")) {
            return "grpc";
        }
        if ("x".equals(normalized) || normalized.contains("xhttp")) {
            return "xhttp";
        }
        if ("old".equals(normalized)) {
            return "old";
        }
        // Unrecognized values return the trimmed, lower-cased original with separators kept, e.g.
        // "VMess-X" gives "vmess-x", capped at 24 chars.
        return truncate(24, normalize(value));
    }

    /**
     * Expects canonical names from normalizeProtocol: hysteria2 runs over udp, tls and reality
     * over tcp, and ws, grpc and xhttp map to themselves.
     */
    public static String transportOf(String alias) {
        if ("hysteria2".equals(alias)) {
            return "udp";
        }
        if ("ws".equals(alias)) {
            return "ws";
        }
        if ("grpc".equals(alias)) {
            return "grpc";
        }
        if ("xhttp".equals(alias)) {
            return "xhttp";
        }
        if ("tls".equals(alias) || "reality".equals(alias)) {
            return "tcp";
        }
        return "unknown";
    }

    public static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.US);
    }

    /**
     * A null value becomes "", and longer values keep their first maxLength chars, e.g.
     * truncate(3, "abcdef") gives "abc".
     */
    public static String truncate(int maxLength, String value) {
        value = value != null ? value : "";
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    /**
     * The first outbound tagged "proxy", ignoring case and surrounding spaces, wins at once.
     * Failing that, it returns the first outbound whose protocol is not freedom, blackhole or dns,
     * or null when there is none or when root has no outbounds array.
     */
    public static JsonObject findProxyOutbound(JsonObject root) {
        JsonArray outbounds = findArray(root, "outbounds");
        if (outbounds == null) {
            return null;
        }
        JsonObject fallback = null;
        for (JsonElement child : outbounds) {
            if (child == null || !(child instanceof JsonObject)) {
                continue;
            }
            JsonObject outbound = child.getAsJsonObject();
            if ("proxy".equals(normalize(getString(outbound, "tag")))) {
                return outbound;
            }
            String protocol = normalize(getString(outbound, "protocol"));
            if (fallback == null && !"freedom".equals(protocol) && !"blackhole".equals(protocol) && !"dns".equals(protocol)) {
                fallback = outbound;
            }
        }
        return fallback;
    }

    /**
     * Returns the first array element only when it is an object; used for both the vnext and users
     * arrays.
     */
    public static JsonObject firstOutbound(JsonArray outbounds) {
        if (outbounds == null || outbounds.isEmpty()) {
            return null;
        }
        JsonElement child = outbounds.get(0);
        return child != null && child instanceof JsonObject ? child.getAsJsonObject() : null;
    }

    public static JsonObject getObject(JsonObject object, String key) {
        if (object == null) {
            return null;
        }
        JsonElement child = object.get(key);
        return child != null && child instanceof JsonObject ? child.getAsJsonObject() : null;
    }

    public static JsonArray findArray(JsonObject object, String key) {
        if (object == null) {
            return null;
        }
        JsonElement child = object.get(key);
        return child != null && child instanceof JsonArray ? child.getAsJsonArray() : null;
    }

    /**
     * Numbers and booleans come back in their string form, e.g. 443 gives "443"; objects, arrays,
     * JSON nulls and absent keys give "".
     */
    public static String getString(JsonObject object, String key) {
        if (object == null) {
            return "";
        }
        JsonElement value = object.get(key);
        if (value == null || value instanceof JsonNull || !(value instanceof JsonPrimitive)) {
            return "";
        }
        try {
            return value.getAsString();
        }
        catch (RuntimeException ignored) {
        }
        return "";
    }

    public static String getAddress(JsonObject outbound) {
        JsonObject settings = getObject(outbound, "settings");
        // Prefers the address of the first vnext server and falls back to settings.address when
        // that one is empty.
        String address = getString(firstOutbound(findArray(settings, "vnext")), "address");
        return address.isEmpty() ? getString(settings, "address") : address;
    }

    /**
     * The first vnext server's port is used only when positive; a numeric string such as "443"
     * parses, while unparsable text counts as 0. Otherwise settings.port is returned as read, or
     * 0.
     */
    public static int getPort(JsonObject outbound) {
        JsonObject settings = getObject(outbound, "settings");
        JsonObject firstServer = firstOutbound(findArray(settings, "vnext"));
        int port = 0;
        if (firstServer != null) {
            JsonElement value = firstServer.get("port");
            if (value != null && !(value instanceof JsonNull) && value instanceof JsonPrimitive) {
                try {
                    port = value.getAsInt();
                }
                catch (RuntimeException ignored) {
                    port = 0;
                }
            }
        }
        if (port > 0) {
            return port;
        }
        int settingsPort = 0;
        if (settings != null) {
            JsonElement value = settings.get("port");
            if (value != null && !(value instanceof JsonNull) && value instanceof JsonPrimitive) {
                try {
                    settingsPort = value.getAsInt();
                }
                catch (RuntimeException ignored) {
                }
            }
        }
        return settingsPort;
    }

    public static String getServerName(JsonObject stream, String security) {
        // Reality configs keep the server name under realitySettings; every other security value
        // is read from tlsSettings.
        String key = "reality".equals(normalize(security)) ? "realitySettings" : "tlsSettings";
        return getString(getObject(stream, key), "serverName");
    }

    public static String getFlow(JsonObject outbound) {
        JsonObject settings = getObject(outbound, "settings");
        // Reads settings.vnext[0].users[0].flow, yielding "" when any step along that path is
        // missing.
        return getString(firstOutbound(findArray(firstOutbound(findArray(settings, "vnext")), "users")), "flow");
    }
}
