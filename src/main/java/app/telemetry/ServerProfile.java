/*
 * Builds a normalized, immutable description of a server route for telemetry. fromServer derives
 * it from a HaloServer and an optional applied runtime profile. It settles the requested and
 * effective protocol, picks the dial address and port, then the security, transport, flow, core
 * and engine names, and the normalized list of supported protocols. forServer covers a missing
 * server with a placeholder, and the constructor fills any remaining gaps with defaults. identity
 * gives a key from uid, ip or address, and normalizeProtocol maps protocol aliases to canonical
 * names.
 */
package app.telemetry;

import android.text.TextUtils;

import app.glue.Endpoint;
import app.proxy.ProxyProfile;
import app.util.AppUtils;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.vpn.compat.XrayRuntimeProfile;
import com.fenrivel.haloswan.vpn.observability.VpnConnectionObservability;
import com.fenrivel.haloswan.vpn.transport.TransportProfileParser;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public final class ServerProfile {
    public final String uid;
    public final String ip;
    public final String address;
    public final String actualTarget;
    public final int port;
    public final String requestedProtocol;
    public final String protocol;
    public final String routeKind;
    public final String corePath;
    public final String streamSecurity;
    public final String transport;
    public final String xrayFlow;
    public final String runtimeMode;
    public final String supportedProtocols;
    public final long pingMs;
    public final int pingState;
    public final int selectionSource;
    public final String connectRole;
    public final String transportProfile;
    /** The route's target as "actualTarget:port"; two profiles with the same address and endpoint are the same route. */
    public final String endpoint;

    public ServerProfile(String uid, String ip, String address, String actualTarget, int port,
                  String requestedProtocol, String protocol, String routeKind, String corePath, String streamSecurity,
                  String transport, String xrayFlow, String runtimeMode, String supportedProtocols, long pingMs,
                  int pingState, int selectionSource, String connectRole, String transportProfile) {
        // address falls back to the stored ip and supportedProtocols to the stored protocol, so those lines
        // must stay after ip and protocol are set.
        this.uid = VpnConnectionObservability.orDefault(uid, "");
        this.ip = VpnConnectionObservability.orDefault(ip, "");
        // With address null and ip "", address ends up "" as well, so identity falls through to
        // "node:".
        this.address = VpnConnectionObservability.orDefault(address, this.ip);
        this.actualTarget = VpnConnectionObservability.orDefault(actualTarget, "unknown");
        // port and pingMs clamp negatives to 0. pingState and selectionSource are kept as given.
        this.port = Math.max(0, port);
        this.requestedProtocol = VpnConnectionObservability.orDefault(requestedProtocol, "unknown");
        this.protocol = VpnConnectionObservability.orDefault(protocol, "unknown");
        this.routeKind = VpnConnectionObservability.orDefault(routeKind, "unknown");
        this.corePath = VpnConnectionObservability.orDefault(corePath, "unknown");
        this.streamSecurity = VpnConnectionObservability.orDefault(streamSecurity, "unknown");
        this.transport = VpnConnectionObservability.orDefault(transport, "unknown");
        this.xrayFlow = VpnConnectionObservability.orDefault(xrayFlow, "");
        this.runtimeMode = VpnConnectionObservability.orDefault(runtimeMode, "unknown");
        // With supportedProtocols null and protocol "ws", the stored value is "ws", a list of one
        // item.
        this.supportedProtocols = VpnConnectionObservability.orDefault(supportedProtocols, this.protocol);
        this.pingMs = Math.max(0L, pingMs);
        this.pingState = pingState;
        this.selectionSource = selectionSource;
        this.connectRole = VpnConnectionObservability.orDefault(connectRole, "default");
        this.transportProfile = VpnConnectionObservability.orDefault(transportProfile, "legacy");
        // For the placeholder from forServer this is "unknown:0", so all placeholders share one
        // endpoint.
        this.endpoint = this.actualTarget + ":" + this.port;
    }

    /**
     * A null server yields a placeholder whose corePath holds the engine name, or "unknown" when
     * engine is null.
     */
    public static ServerProfile forServer(HaloServer server, String engine) {
        if (server == null) {
            return new ServerProfile("", "", "", "unknown", 0, "unknown", "unknown", "unknown",
                    VpnConnectionObservability.orDefault(engine, "unknown"), "unknown", "unknown", "", "unknown",
                    "unknown", 0L, 0, 0, "default", "legacy");
        }
        // No runtime profile is passed here, so fromServer derives every value from the server
        // fields.
        return fromServer(server, engine, null);
    }

    public static ServerProfile fromServer(HaloServer server, String engine, ProxyProfile runtime) {
        // forServer calls back here only with a non-null server, so the two methods never recurse
        // past one step.
        if (server == null) {
            return forServer(null, engine);
        }
        // Precedence: the current protocol, then serverProtocol if that is unknown, then
        // runtime.protocol whenever it is known. A known runtime.alias (the applied protocol) overrides all
        // of these.
        String requestedProtocol = normalizeProtocol(server.getCurrentProtocol());
        String transport = "unknown";
        // If getCurrentProtocol returns "", it normalizes to "unknown", so serverProtocol "Hy2" is
        // used instead and becomes "hysteria2".
        if ("unknown".equals(requestedProtocol)) {
            requestedProtocol = normalizeProtocol(server.serverProtocol);
        }
        if (runtime != null && !"unknown".equals(runtime.protocol)) {
            requestedProtocol = normalizeProtocol(runtime.protocol);
        }
        // A runtime profile counts as applied only when its alias is known. Then the protocol,
        // host, port, security, transport, flow, mode and server name all come from it instead of
        // from the server.
        boolean hasRuntime = runtime != null && !"unknown".equals(runtime.alias);
        String protocol = hasRuntime ? normalizeProtocol(runtime.alias) : requestedProtocol;
        // preferIp can be true only when no runtime is applied. For non-CDN transports it lets a
        // non-empty server IP win over the domain in the address choice below.
        boolean preferIp = !hasRuntime && AppUtils.isProtocolUsable(server, protocol);
        Endpoint endpoint;
        if (hasRuntime) {
            endpoint = new Endpoint(runtime.port, server, runtime.host);
        } else {
            boolean xhttpReality = "xhttp".equals(protocol) && "xhttp".equals(server.rayNet)
                    && "reality".equals(server.raySslSecurity);
            // ws, grpc and xhttp (except xhttp over reality) try the CF domain, then the server domain
            boolean cdnTransport = ("ws".equals(protocol) || "grpc".equals(protocol) || "xhttp".equals(protocol))
                    && !xhttpReality;
            String address;
            // ws, grpc and xhttp take serverCfDomain first, then serverDomain, when they pass the
            // non-empty check.
            if (cdnTransport && !TextUtils.isEmpty(server.serverCfDomain)) {
                address = server.serverCfDomain;
            } else if (cdnTransport && !TextUtils.isEmpty(server.serverDomain)) {
                address = server.serverDomain;
            } else if ((!preferIp && server.rayUseIp == 0) || TextUtils.isEmpty(server.serverIp)) {
                address = !TextUtils.isEmpty(server.serverDomain) ? server.serverDomain : server.serverIp;
            } else {
                address = server.serverIp;
            }
            int protocolPort;
            // A string switch throws NullPointerException on null, so null goes to the default
            // case. Any protocol without its own port field gets 0 here.
            switch (protocol == null ? "unknown" : protocol) {
                case "hysteria2":
                    protocolPort = server.serverPortHy2;
                    break;
                case "ws":
                    protocolPort = server.serverPortWs;
                    break;
                case "tls":
                    protocolPort = server.serverPortTls;
                    break;
                case "grpc":
                    protocolPort = server.serverPortGrpc;
                    break;
                case "ikev2":
                    protocolPort = server.serverPortIk;
                    break;
                case "xhttp":
                    protocolPort = server.serverPortXhttp;
                    break;
                case "reality":
                    protocolPort = server.serverPortReality;
                    break;
                default:
                    protocolPort = 0;
                    break;
            }
            // A non-positive protocol port falls back to the generic port, so serverPortReality 0
            // with serverPort 8443 gives 8443.
            int resolvedPort = protocolPort <= 0 ? server.serverPort : protocolPort;
            endpoint = new Endpoint(resolvedPort, server, address);
        }
        String endpointDomain = (String) endpoint.domain;
        int endpointPort = endpoint.port;
        String endpointPath = (String) endpoint.path;
        boolean ikev2 = "ikev2".equals(protocol);
        // core starts as strongswan and keeps that value only for ikev2 without a runtime.
        // Otherwise it becomes the runtime mode value or "xray".
        String core = "strongswan";
        // The engine argument wins when it is given. Otherwise ikev2 implies strongswan and every
        // other protocol implies libxray.
        String defaultEngine = ikev2 ? "strongswan" : "libxray";
        String engineName = VpnConnectionObservability.orDefault(engine, defaultEngine);
        // displayName prefers the server domain over its IP and becomes the profile's address
        // field.
        String displayName = VpnConnectionObservability.orDefault(server.serverDomain, server.serverIp);
        String security;
        if (hasRuntime) {
            security = runtime.security;
        } else if (ikev2) {
            security = "none";
        } else {
            security = VpnConnectionObservability.orDefault(server.raySslSecurity, "unknown").toLowerCase(Locale.US);
        }
        // Protocols not listed here, such as a name that normalizeProtocol leaves unmapped, keep
        // transport "unknown".
        if (hasRuntime) {
            transport = runtime.transport;
        } else if ("hysteria2".equals(protocol)) {
            transport = "udp";
        } else if ("ws".equals(protocol) || "grpc".equals(protocol) || "xhttp".equals(protocol)
                || "ikev2".equals(protocol)) {
            transport = protocol;
        } else if ("tls".equals(protocol) || "reality".equals(protocol)) {
            transport = "tcp";
        }
        // ikev2 never carries a flow value. Without a runtime, other protocols use serverFlow or
        // "".
        String flow = hasRuntime ? runtime.flow
                : ikev2 ? "" : VpnConnectionObservability.orDefault(server.serverFlow, "");
        if (hasRuntime) {
            core = ((XrayRuntimeProfile.Mode) runtime.mode).value;
        } else if (!ikev2) {
            core = "xray";
        }
        // profileMode ends up in the transportProfile field, not in runtimeMode.
        String profileMode = hasRuntime ? runtime.serverName : TransportProfileParser.buildProfileKey(server, protocol);
        String uid = server.nodeUid;
        String ip = VpnConnectionObservability.orDefault(server.serverIp, "");
        List<String> queue = server.supportedProtocolQueue;
        String protocols;
        // Queue entries are normalized and de-duplicated in first-seen order, so ["Hy2",
        // "hysteria-2", "ws"] gives "hysteria2,ws". A null or empty queue falls back to the
        // current protocol alone.
        if (queue != null && !queue.isEmpty()) {
            LinkedHashSet<String> normalized = new LinkedHashSet<>();
            for (String item : server.supportedProtocolQueue) {
                normalized.add(normalizeProtocol(item));
            }
            protocols = String.join(",", normalized);
        } else {
            protocols = normalizeProtocol(server.getCurrentProtocol());
        }
        // The positional mapping differs from the local names: displayName goes to address,
        // endpointDomain to actualTarget, endpointPath to routeKind, engineName to corePath, core
        // to runtimeMode, and profileMode to transportProfile.
        return new ServerProfile(uid, ip, displayName, endpointDomain, endpointPort, requestedProtocol, protocol,
                endpointPath, engineName, security, transport, flow, core, protocols, server.pingDelayTime,
                server.pingResult2, server.connectRecord, server.connectRole, profileMode);
    }

    /**
     * Precedence is uid, then ip, then address. With uid "" and ip "" and address "x", the result
     * is "node:x". The prefixes keep a uid and an ip with the same text apart.
     */
    public final String identity() {
        if (!this.uid.isEmpty()) return "uid:" + this.uid;
        if (!this.ip.isEmpty()) return "ip:" + this.ip;
        return "node:" + this.address;
    }

    /**
     * The checks run in order and the first match wins, after lowercasing and dropping "-" and
     * "_". "xhttp-reality" becomes "xhttpreality", which matches reality before the xhttp test.
     * Unmatched names come back lowercased but keep their separators, so "Foo-Bar" gives
     * "foo-bar".
     */
    public static String normalizeProtocol(String p) {
        if (p == null || p.isEmpty()) {
            return "unknown";
        }
        String v = p.toLowerCase(Locale.US).replace("-", "").replace("_", "");
        if (v.equals("ik2") || v.equals("ikev2") || v.equals("ike")) {
            return "ikev2";
        }
        if (v.equals("h") || v.equals("hy2") || v.contains("hysteria2")) {
            return "hysteria2";
        }
        if (v.equals("t") || v.equals("tls")) {
            return "tls";
        }
        if (v.equals("r") || v.contains("reality")) {
            return "reality";
        }
        if (v.equals("w") || v.equals("ws") || v.contains("websocket")) {
            return "ws";
        }
        if (v.equals("x") || v.contains("xhttp")) {
            return "xhttp";
        }
        if (v.equals("g") || v.contains("grpc")) {
            return "grpc";
        }
        return p.toLowerCase(Locale.US);
    }
}
