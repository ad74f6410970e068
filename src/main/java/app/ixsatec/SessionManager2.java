/*
 * Builds and publishes a SessionInfo for each connection attempt to a HaloServer. start first
 * supersedes the current session. Unless the protocol is ikev2, it reads the Xray core version. It
 * then classifies the active network, resolves the bridge host, port and route kind, and
 * constructs the session. Finally it swaps the session into CURRENT, superseding anything stored
 * in the meantime, and registers the generation with Telemetry. Generations come from one shared
 * counter, so isActive and bySequence identify sessions by that number.
 */
package app.ixsatec;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.vpn.compat.XrayRuntimeProfile;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import app.util.AppUtils;

import app.callbacks.DefaultLabel;
import app.callbacks.VpnUtils;

import app.authflow.AuthInfo;

import libv2ray.Libv2ray;

import app.network.MediaDecoderAdapter;

import app.proxy.ProxyProfile;

import app.teltetor.VpnManager;

import app.telemetry.Telemetry;

public abstract class SessionManager2 {
    /**
     * Holds the last network type other than "unknown" that start saw, reused when a later check
     * returns "unknown".
     */
    public static volatile String clientNetwork = "unknown";
    // Generations issued here start at 2^60.
    public static final AtomicLong sequence = new AtomicLong(1152921504606846976L);
    /**
     * Holds the most recently started SessionInfo, or null before the first start.
     */
    public static final AtomicReference CURRENT = new AtomicReference();

    /**
     * Only generations at or above the counter's starting value count, so a SessionInfo built
     * elsewhere with a smaller generation is never active.
     */
    public static boolean isActive(SessionInfo obj) {
        return obj != null && obj.generation >= 1152921504606846976L;
    }

    /**
     * Matches only the current session. An older generation gives null even if its SessionInfo
     * still exists.
     */
    public static SessionInfo bySequence(long id) {
        SessionInfo curr = (SessionInfo) CURRENT.get();
        if (curr != null && curr.generation == id) {
            return curr;
        }
        return null;
    }

    /**
     * compareAndSet ensures the "attempt_superseded" teardown is emitted only if nothing tore the
     * session down already.
     */
    private static void supersede(SessionInfo prev) {
        if (prev != null && prev.tornDown.compareAndSet(false, true)) {
            Telemetry.TELEMETRY.onConnectError(prev.generation, null, new AuthInfo("teardown", "attempt_superseded", "user_intent", 1), false);
        }
    }

    public static SessionInfo start(Context context, HaloServer server) {
        supersede((SessionInfo) CURRENT.get());
        String sessionId = UUID.randomUUID().toString();
        // getAndIncrement gives each attempt a distinct, increasing generation: the first call
        // gets the start value, the next gets start plus 1.
        long generation = sequence.getAndIncrement();
        String version = "unknown";
        // For ikev2 the Xray core is not queried, and version stays "unknown".
        if (!"ikev2".equals(SessionInfo.protocolOf(server))) {
            try {
                version = Libv2ray.checkVersionX();
                XrayVersion.setVersion(version);
            } catch (Throwable th) {
                // Virtual machine errors and ThreadDeath are rethrown. Any other Throwable, such
                // as a LinkageError from the native call, only leaves the version as "unknown".
                if (th instanceof VirtualMachineError) {
                    throw (VirtualMachineError) th;
                }
                if (th instanceof ThreadDeath) {
                    throw (ThreadDeath) th;
                }
                version = "unknown";
            }
        }
        VpnManager vpn = VpnManager.getInstance();
        String currentNetwork = "unknown";
        DefaultLabel country6 = VpnUtils.detectCountry(vpn.settings.simCountry, vpn.settings.serverCountry, VpnUtils.getTimezoneCountry(), vpn.settings.deviceCountry);
        String str = country6.name;
        if (context != null) {
            try {
                // "connectivity" is the standard Android connectivity service name.
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
                if (cm != null) {
                    String currentNetwork2 = "other";
                    NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
                    // Capability 12 is internet access and transport 4 is VPN, so a missing
                    // network, no internet, or a VPN transport yields "unknown". Transports 1, 0
                    // and 3 are Wi-Fi, cellular and Ethernet, tested in that order; any other
                    // transport stays "other".
                    if (caps == null || !caps.hasCapability(12) || caps.hasTransport(4)) {
                        currentNetwork2 = "unknown";
                    } else {
                        if (!caps.hasTransport(1)) {
                            if (caps.hasTransport(0)) {
                                currentNetwork2 = "cellular";
                            } else if (caps.hasTransport(3)) {
                                currentNetwork2 = "ethernet";
                            }
                        } else {
                            currentNetwork2 = "wifi";
                        }
                    }
                    currentNetwork = currentNetwork2;
                    // A concrete type is remembered for later attempts; "unknown" is replaced by
                    // the remembered value.
                    if (!"unknown".equals(currentNetwork)) {
                        clientNetwork = currentNetwork;
                    } else {
                        currentNetwork = clientNetwork;
                    }
                }
            } catch (RuntimeException ignored) {
            }
        }
        String networkPathKind = currentNetwork;
        String str2 = country6.label;
        String txtRecordType = VpnManager.getInstance().settings.appVersion;
        String protocol = SessionInfo.protocolOf(server);
        String str3 = "";
        // A usable protocol uses serverIp. For ws and xhttp the order is pingSelectedCfIp, then
        // serverCfDomain, then serverIp when rayUseIp is 1, then serverDomain, then serverIp.
        // Other protocols skip the two Cf entries. A null server gives "".
        String bridgeDomain = server == null ? str3 : AppUtils.isProtocolUsable(server, protocol) ? (server.serverIp) : ("ws".equals(protocol) || "xhttp".equals(protocol)) ? SessionInfo.hasNonWhitespace(server.pingSelectedCfIp) ? (server.pingSelectedCfIp) : SessionInfo.hasNonWhitespace(server.serverCfDomain) ? (server.serverCfDomain) : server.rayUseIp == 1 && SessionInfo.hasNonWhitespace(server.serverIp) ? (server.serverIp) : SessionInfo.hasNonWhitespace(server.serverDomain) ? (server.serverDomain) : (server.serverIp) : server.rayUseIp == 1 && SessionInfo.hasNonWhitespace(server.serverIp) ? (server.serverIp) : SessionInfo.hasNonWhitespace(server.serverDomain) ? (server.serverDomain) : (server.serverIp);
        int bridgePort = server == null ? 0 : switch (protocol) {
            case "hysteria2" -> {
                yield server.serverPortHy2;
            }
            case "ws" -> {
                yield server.serverPortWs;
            }
            case "reality" -> {
                yield server.serverPortReality;
            }
            case "xhttp" -> {
                yield server.serverPortXhttp;
            }
            case "grpc" -> {
                yield server.serverPortGrpc;
            }
            case "tls" -> {
                yield server.serverPortTls;
            }
            case "ikev2" -> {
                yield server.serverPortIk;
            }
            default -> {
                yield server.serverPort;
            }
        };
        // A missing per-protocol port falls back to serverPort. For example, hysteria2 with
        // serverPortHy2 0 and serverPort 443 gives 443.
        if (server != null && bridgePort <= 0) {
            bridgePort = server.serverPort;
        }
        String bridgeDomain2 = bridgeDomain;
        int bridgePort2 = bridgePort;
        // "cloudflare" is chosen exactly when the host above came from pingSelectedCfIp or
        // serverCfDomain; every other case is "direct".
        String str4 = (server == null || AppUtils.isProtocolUsable(server, protocol) || !(("ws".equals(protocol) || "xhttp".equals(protocol)) && (SessionInfo.hasNonWhitespace(server.pingSelectedCfIp) || SessionInfo.hasNonWhitespace(server.serverCfDomain)))) ? "direct" : "cloudflare";
        // The two round fields are joined with a colon, so values 3 and 5 give "3:5".
        String roundKey = server == null ? "" : server.serverPeriodRound + ":" + server.serverOutPeriodRound;
        MediaDecoderAdapter mediaDecoderAdapter;
        // Xray sessions carry the parsed version, security, flow and mode from ProxyProfile. ikev2
        // sessions carry fixed strongswan values.
        if (!"ikev2".equals(protocol)) {
            ProxyProfile profile = ProxyProfile.fromServer(server, ProxyProfile.normalizeProtocol(protocol));
            mediaDecoderAdapter = new MediaDecoderAdapter("xray/current", version.trim().isEmpty() ? "unknown" : version.trim(), profile.security, profile.flow, ((XrayRuntimeProfile.Mode) profile.mode).value, "");
        } else {
            mediaDecoderAdapter = new MediaDecoderAdapter("strongswan", "unknown", "none", "", "strongswan", "");
        }
        // The protocol becomes the session tag, the route kind becomes pathKind, and roundKey is
        // passed as bridgeType.
        SessionInfo session = new SessionInfo(sessionId, generation > 0 ? Long.toString(generation) : UUID.randomUUID().toString(), generation, server != null ? server.nodeUid : str3, server != null ? server.serverIp : str3, bridgeDomain2, bridgePort2, protocol, str4, str, str2, networkPathKind, txtRecordType, mediaDecoderAdapter, roundKey);
        // A session another attempt stored meanwhile is superseded too.
        supersede((SessionInfo) CURRENT.getAndSet(session));
        // The generation is registered only after the session is published in CURRENT.
        Telemetry.TELEMETRY.registerPending(generation, server);
        return session;
    }
}
