/*
 * Works out the device's underlying non-VPN transport, keeps a session id tied to the detected
 * country, and encodes a server node's connection details as a compact JSON array. refreshSession
 * reads the country from VpnManager and changes the shared static sessionId only when a new
 * two-letter code appears. It pairs that id with networkType for the application context.
 * networkType trusts the active network when it qualifies and otherwise scores every network,
 * labelling the winner through transportName. buildNodeJson normalises protocol aliases and picks
 * a host and port for the protocol. It returns an empty string as soon as any field fails
 * validation.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.teltetor.VpnManager;
import app.session.SessionInfo;
import app.util.AppUtils;

import com.google.gson.Gson;
import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.ui.model.HaloServer;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public abstract class NetworkInfo {

    // A new session id is issued whenever the detected country changes.
    public static synchronized SessionInfo refreshSession() {
        String upperCase;
        try {
            // A missing VpnManager, an exception or a null country all end up as an empty string,
            // which fails the two-letter check below, so the current session id is kept.
            upperCase = VpnManager.getInstance().currentCountry().trim().toUpperCase(Locale.ROOT);
        } catch (RuntimeException | LinkageError unused) {
            upperCase = "";
        }
        // Example: " us " becomes "US". If countryCode was "", a fresh UUID is issued and "US" is
        // stored, and later calls that still see "US" reuse that id.
        if (upperCase.matches("[A-Z]{2}") && !upperCase.equals(countryCode)) {
            sessionId = UUID.randomUUID().toString();
            countryCode = upperCase;
        }
        return new SessionInfo(sessionId, networkType(SwanApplication.appContext));
    }

    /**
     * Starts as a random UUID, so callers get an id even before any valid country has been
     * detected.
     */
    public static String sessionId = UUID.randomUUID().toString();
    /**
     * Stays empty until the first valid two-letter code is seen, so that first code always issues
     * a new session id.
     */
    public static String countryCode = "";

    public static String transportName(NetworkCapabilities capabilities) {
        // The literals are the platform's TRANSPORT_WIFI (1), TRANSPORT_CELLULAR (0) and
        // TRANSPORT_ETHERNET (3). They are tested in that order, so a network that reports both
        // wifi and cellular is labelled "wifi".
        return capabilities.hasTransport(1) ? "wifi"
                : capabilities.hasTransport(0) ? "cellular"
                : capabilities.hasTransport(3) ? "ethernet"
                : "other";
    }

    public static String networkType(Context context) {
        if (context == null) return "unknown";
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return "unknown";
            Network active = cm.getActiveNetwork();
            NetworkCapabilities caps = cm.getNetworkCapabilities(active);
            // The active network is accepted only if it has capabilities, is not the VPN itself
            // and offers internet. Otherwise the physical link underneath is searched for.
            boolean valid = caps != null
                    && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            if (valid) return transportName(caps);

            // Fall back to the best non-VPN network with internet access.
            NetworkCapabilities best = null;
            int bestScore = -1;
            for (Network network : cm.getAllNetworks()) {
                caps = cm.getNetworkCapabilities(network);
                if (caps == null
                        || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    continue;
                }
                // Validation adds 10, so it outweighs the transport type: a validated cellular
                // network scores 12, an unvalidated wifi network only 3, and a validated wifi
                // network 13. The strict comparison below keeps the first network found when
                // scores tie.
                int score = (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 3
                        : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 2 : 1)
                        + (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 10 : 0);
                if (score > bestScore) {
                    best = caps;
                    bestScore = score;
                }
            }
            return best != null ? transportName(best) : "unknown";
        } catch (RuntimeException ignored) {
            return "unknown";
        }
    }

    /**
     * On success it returns a JSON array of [serverIp, nodeUid or "", lowercased host, port,
     * protocol, transport]. Null inputs or any rejected field give "".
     */
    public static String buildNodeJson(HaloServer server, String protocol,
                                       String transport, int port) {
        if (server == null || protocol == null) return "";
        String normalProtocol = protocol.toLowerCase(Locale.ROOT);
        // Maps the short aliases to the canonical names, so the port switch and the whitelist
        // below only need the long forms.
        if ("ik2".equals(normalProtocol)) normalProtocol = "ikev2";
        if ("hy2".equals(normalProtocol)) normalProtocol = "hysteria2";
        boolean old = AppUtils.isProtocolUsable(server, normalProtocol);
        boolean xhttpReality = "xhttp".equals(normalProtocol)
                && "xhttp".equals(server.rayNet)
                && "reality".equals(server.raySslSecurity);
        String candidate = null;
        // For ws, grpc and xhttp, except xhttp carried over reality, the host is the CF domain if
        // one is set, then serverDomain. Otherwise the IP/domain choice below applies.
        if (("ws".equals(normalProtocol) || "grpc".equals(normalProtocol)
                || "xhttp".equals(normalProtocol)) && !xhttpReality) {
            candidate = (server.serverCfDomain != null && !server.serverCfDomain.isEmpty())
                    ? server.serverCfDomain
                    : (server.serverDomain != null && !server.serverDomain.isEmpty())
                    ? server.serverDomain : null;
        }
        if (candidate == null) {
            boolean orderIkev2 = "ikev2".equals(normalProtocol);
            // ikev2 prefers the IP for any non-zero rayUseIp, while other protocols prefer it only
            // when rayUseIp is exactly 1. A true isProtocolUsable result also forces the IP.
            boolean prefersIp = orderIkev2 ? server.rayUseIp != 0 : server.rayUseIp == 1;
            candidate = old || prefersIp ? server.serverIp : server.serverDomain;
        }
        int basePort = 0;
        int reportedPort;
        switch (normalProtocol != null ? normalProtocol : "unknown") {
            case "tls":
                basePort = server.serverPortTls;
                break;
            case "reality":
                basePort = server.serverPortReality;
                break;
            case "grpc":
                basePort = server.serverPortGrpc;
                break;
            case "ws":
                // Plain ws without a CF domain reports the main serverPort. Otherwise serverPortWs
                // is used, with negative values clamped to 0.
                reportedPort = ("ws".equals(server.rayNet)
                        && (server.serverCfDomain == null
                        || server.serverCfDomain.isEmpty()))
                        ? server.serverPort
                        : Math.max(0, server.serverPortWs);
                basePort = reportedPort;
                break;
            case "xhttp":
                basePort = server.serverPortXhttp;
                break;
            case "ikev2":
                // ikev2 falls back from serverPortIk to serverPort and then to 4500. Protocols not
                // listed in this switch keep a base port of 0 and fail the range check unless a
                // port is passed in.
                basePort = (basePort = server.serverPortIk) > 0 ? basePort
                        : server.serverPort > 0 ? server.serverPort : 4500;
                break;
            case "hysteria2":
                basePort = server.serverPortHy2;
                break;
        }
        String reportedDomain = (candidate != null && !candidate.isEmpty()) ? candidate : "unknown";
        int reportedBasePort = Math.max(0, basePort);
        if (!Objects.equals(reportedDomain, server.serverIp) && !Objects.equals(reportedDomain, server.serverCfDomain)) {
            Objects.equals(reportedDomain, server.serverDomain);
        }
        // A positive port argument overrides the protocol's own port. Example: port 0 with tls and
        // serverPortTls 443 gives 443, while port 8443 gives 8443.
        reportedPort = port > 0 ? port : reportedBasePort;
        if (server.serverIp == null || server.serverIp.isEmpty()
                || reportedDomain.isEmpty() || "unknown".equals(reportedDomain)
                || reportedPort <= 0 || reportedPort > 65535) {
            return "";
        }
        // Only the three labels transportName can produce for a known link are accepted, so
        // "other" and "unknown" yield "".
        if (!("wifi".equals(transport) || "cellular".equals(transport)
                || "ethernet".equals(transport))) {
            return "";
        }
        if (normalProtocol == null || "old".equals(normalProtocol) || "unknown".equals(normalProtocol)
                || !Arrays.asList("tls", "reality", "ws", "xhttp", "grpc", "hysteria2", "ikev2")
                .contains(normalProtocol)) {
            return "";
        }
        return new Gson().toJson(Arrays.asList(
                server.serverIp,
                server.nodeUid != null ? server.nodeUid : "",
                reportedDomain.trim().toLowerCase(Locale.ROOT),
                reportedPort,
                normalProtocol,
                transport));
    }

}
