/*
 * Builds the Xray client configuration for one HaloServer by mutating the V2rayConfig passed in.
 * getInbounds replaces the inbound list with a single local SOCKS listener. setOutboundConfig
 * picks a transport from a flag, or from the server's own fields when the flag is "old", and
 * publishes the chosen protocol and port on the ProxySettings singleton. It then installs three
 * outbounds tagged proxy, direct and block, where the proxy outbound comes from one of five
 * private builders. Each builder takes the user entry prepared by setOutboundConfig and adds
 * transport and security settings, a mux block and the same socket options.
 */
package com.belvetec.ang.util;

import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.belvetec.ang.dto.V2rayConfig;
import com.belvetec.ang.handler.SettingsManager;

import logging.AppLogger;

import java.util.ArrayList;

import proxy.ProxySettings;

import text.TextHelper;

/**
 * Holds only static helpers and keeps no fields, so every call builds fresh beans.
 */
public class XrayConfigUtils {

    /**
     * Blackhole outbound tagged block, with its response type set to http.
     */
    private static V2rayConfig.OutboundBean createBlockOutbound() {
        V2rayConfig.OutboundBean.OutSettingsBean outSettingsBean = new V2rayConfig.OutboundBean.OutSettingsBean();
        outSettingsBean.setResponse(new V2rayConfig.OutboundBean.OutSettingsBean.Response("http"));
        return new V2rayConfig.OutboundBean("block", "blackhole", outSettingsBean, null, null, null, null);
    }

    /**
     * Freedom outbound tagged direct; UseIP makes it resolve domains itself before dialing.
     */
    private static V2rayConfig.OutboundBean createDirectOutbound() {
        V2rayConfig.OutboundBean.OutSettingsBean outSettingsBean = new V2rayConfig.OutboundBean.OutSettingsBean();
        outSettingsBean.setDomainStrategy("UseIP");
        return new V2rayConfig.OutboundBean("direct", "freedom", outSettingsBean, null, null, null, null);
    }

    private static V2rayConfig.OutboundBean createGrpcOutbound(V2rayConfig.OutboundBean.OutSettingsBean outSettingsBean, HaloServer haloServer, String address, String domain, int port, String password, String flow, String path) {
        int muxCount = haloServer.rayMuxCount;
        // Mux is always off here, with count -1, because a positive rayMuxCount drives gRPC
        // multiMode instead; for example, rayMuxCount 4 gives mux disabled and multiMode true.
        V2rayConfig.OutboundBean.MuxBean muxBean = new V2rayConfig.OutboundBean.MuxBean(false, -1, null, null);
        boolean multiMode = muxCount > 0;
        V2rayConfig.OutboundBean.StreamSettingsBean.GrpcSettingsBean grpcSettingsBean = new V2rayConfig.OutboundBean.StreamSettingsBean.GrpcSettingsBean();
        // setOutboundConfig already replaces a null gRPC path with "", and the builder repeats
        // this so the service name is never null.
        if (path == null) {
            path = "";
        }
        grpcSettingsBean.setServiceName(path);
        grpcSettingsBean.setMultiMode(multiMode);
        ArrayList alpnList = new ArrayList();
        // gRPC runs over HTTP/2, so h2 is the only ALPN offered.
        alpnList.add("h2");
        // The TLS server name is the domain argument, not the dialed address, so with rayUseIp ==
        // 1 TLS still names the host.
        V2rayConfig.OutboundBean.StreamSettingsBean.TlsSettingsBean tlsSettingsBean = new V2rayConfig.OutboundBean.StreamSettingsBean.TlsSettingsBean(false, domain, alpnList, null, null, null, null, null, null, null, null, null, null, false, null, null, null, null);
        V2rayConfig.OutboundBean.StreamSettingsBean.SockoptBean sockoptBean = new V2rayConfig.OutboundBean.StreamSettingsBean.SockoptBean();
        sockoptBean.setDomainStrategy("UseIP");
        // All five builders use the same dial tuning: interleave 2, up to 4 concurrent attempts,
        // IPv6 not preferred and 250 ms between tries. Change all five together to keep the
        // transports alike.
        V2rayConfig.OutboundBean.StreamSettingsBean.HappyEyeballsBean happyEyeballsBean = new V2rayConfig.OutboundBean.StreamSettingsBean.HappyEyeballsBean();
        happyEyeballsBean.setInterleave(2);
        happyEyeballsBean.setMaxConcurrentTry(4);
        happyEyeballsBean.setPrioritizeIPv6(Boolean.FALSE);
        happyEyeballsBean.setTryDelayMs(250);
        sockoptBean.setHappyEyeballs(happyEyeballsBean);
        // VLESS with stream type grpc and security tls; only the TLS, gRPC and sockopt slots are
        // filled, and the rest stay null.
        return new V2rayConfig.OutboundBean("proxy", "vless", outSettingsBean, new V2rayConfig.OutboundBean.StreamSettingsBean("grpc", "tls", null, null, null, null, null, null, tlsSettingsBean, null, null, grpcSettingsBean, null, null, null, sockoptBean), null, null, muxBean);
    }

    /**
     * Hysteria does not use the vnext user list. It clears that list on the caller's bean and
     * builds a fresh settings bean holding a flat address, port and version 2.
     */
    private static V2rayConfig.OutboundBean createHy2Outbound(V2rayConfig.OutboundBean.OutSettingsBean outSettingsBean, HaloServer haloServer, String address, String domain, int port, String password) {
        V2rayConfig.OutboundBean.MuxBean muxBean = new V2rayConfig.OutboundBean.MuxBean(haloServer.rayMuxCount > 0, Integer.valueOf(haloServer.rayMuxCount), null, null);
        outSettingsBean.setVnext(null);
        V2rayConfig.OutboundBean.OutSettingsBean outSettingsBean2 = new V2rayConfig.OutboundBean.OutSettingsBean();
        outSettingsBean2.setAddress(address);
        outSettingsBean2.setPort(port);
        outSettingsBean2.setVersion(2);
        // The login password goes into the hysteria stream settings here, not into a user entry.
        V2rayConfig.OutboundBean.StreamSettingsBean.HysteriaSettingsBean hysteriaSettingsBean = new V2rayConfig.OutboundBean.StreamSettingsBean.HysteriaSettingsBean(2, password, "", "", null);
        ArrayList alpnList = new ArrayList();
        // HTTP/3 is the only ALPN, as Hysteria 2 runs over QUIC.
        alpnList.add("h3");
        V2rayConfig.OutboundBean.StreamSettingsBean.TlsSettingsBean tlsSettingsBean = new V2rayConfig.OutboundBean.StreamSettingsBean.TlsSettingsBean(false, domain, alpnList, null, null, null, null, null, null, null, null, null, null, false, null, null, null, null);
        // The salamander mask takes the separate decryptPasswordObfs value, not the login
        // password.
        V2rayConfig.OutboundBean.StreamSettingsBean.UdpMasksBean udpMasksBean = new V2rayConfig.OutboundBean.StreamSettingsBean.UdpMasksBean("salamander", new V2rayConfig.OutboundBean.StreamSettingsBean.UdpMasksBean.UdpMasksSettingsBean(haloServer.decryptPasswordObfs));
        ArrayList udpMasks = new ArrayList();
        udpMasks.add(udpMasksBean);
        V2rayConfig.OutboundBean.StreamSettingsBean.SockoptBean sockoptBean = new V2rayConfig.OutboundBean.StreamSettingsBean.SockoptBean();
        sockoptBean.setDomainStrategy("UseIP");
        V2rayConfig.OutboundBean.StreamSettingsBean.HappyEyeballsBean happyEyeballsBean = new V2rayConfig.OutboundBean.StreamSettingsBean.HappyEyeballsBean();
        happyEyeballsBean.setInterleave(2);
        happyEyeballsBean.setMaxConcurrentTry(4);
        happyEyeballsBean.setPrioritizeIPv6(Boolean.FALSE);
        happyEyeballsBean.setTryDelayMs(250);
        sockoptBean.setHappyEyeballs(happyEyeballsBean);
        // Stream type hysteria with tls security; the udpMasks list sits in its own slot next to
        // the hysteria settings.
        return new V2rayConfig.OutboundBean("proxy", "hysteria", outSettingsBean2, new V2rayConfig.OutboundBean.StreamSettingsBean("hysteria", "tls", null, null, null, null, null, null, tlsSettingsBean, null, null, null, hysteriaSettingsBean, udpMasks, null, sockoptBean), null, null, muxBean);
    }

    private static V2rayConfig.OutboundBean createRealityOutbound(V2rayConfig.OutboundBean.OutSettingsBean outSettingsBean, HaloServer haloServer, String address, String domain, String sni, int port, String password, String flow) {
        V2rayConfig.OutboundBean.MuxBean muxBean = new V2rayConfig.OutboundBean.MuxBean(haloServer.rayMuxCount > 0, Integer.valueOf(haloServer.rayMuxCount), null, null);
        // A non-empty sni replaces domain as the server name. Because setOutboundConfig already
        // falls back from an empty serverSni to serverDomain, both paths end with serverDomain
        // when no SNI is configured.
        if (TextHelper.isNotEmpty(sni)) {
            domain = sni;
        }
        V2rayConfig.OutboundBean.StreamSettingsBean.TcpSettingsBean tcpSettingsBean = new V2rayConfig.OutboundBean.StreamSettingsBean.TcpSettingsBean();
        // Plain TCP with header type none.
        tcpSettingsBean.setHeader(new V2rayConfig.OutboundBean.StreamSettingsBean.TcpSettingsBean.HeaderBean("none", null, null));
        ArrayList alpnList = new ArrayList();
        alpnList.add("h2");
        alpnList.add("http/1.1");
        // The REALITY client fields are a chrome fingerprint, the server's rayPubkey and
        // decryptShortId.
        V2rayConfig.OutboundBean.StreamSettingsBean.TlsSettingsBean tlsSettingsBean = new V2rayConfig.OutboundBean.StreamSettingsBean.TlsSettingsBean(false, domain, alpnList, null, null, null, null, "chrome", null, null, null, null, null, false, haloServer.rayPubkey, haloServer.decryptShortId, null, null);
        V2rayConfig.OutboundBean.StreamSettingsBean.SockoptBean sockoptBean = new V2rayConfig.OutboundBean.StreamSettingsBean.SockoptBean();
        sockoptBean.setDomainStrategy("UseIP");
        V2rayConfig.OutboundBean.StreamSettingsBean.HappyEyeballsBean happyEyeballsBean = new V2rayConfig.OutboundBean.StreamSettingsBean.HappyEyeballsBean();
        happyEyeballsBean.setInterleave(2);
        happyEyeballsBean.setMaxConcurrentTry(4);
        happyEyeballsBean.setPrioritizeIPv6(Boolean.FALSE);
        happyEyeballsBean.setTryDelayMs(250);
        sockoptBean.setHappyEyeballs(happyEyeballsBean);
        // Security reality; this bean goes in a later constructor slot than the one the TLS
        // builders use for their TLS bean.
        return new V2rayConfig.OutboundBean("proxy", "vless", outSettingsBean, new V2rayConfig.OutboundBean.StreamSettingsBean("tcp", "reality", tcpSettingsBean, null, null, null, null, null, null, null, tlsSettingsBean, null, null, null, null, sockoptBean), null, null, muxBean);
    }

    private static V2rayConfig.OutboundBean createTlsOutbound(V2rayConfig.OutboundBean.OutSettingsBean outSettingsBean, HaloServer haloServer, String address, String domain, String sni, int port, String password, String flow) {
        // Mux follows rayMuxCount: 0 leaves it off with concurrency 0, while 8 turns it on with 8.
        V2rayConfig.OutboundBean.MuxBean muxBean = new V2rayConfig.OutboundBean.MuxBean(haloServer.rayMuxCount > 0, Integer.valueOf(haloServer.rayMuxCount), null, null);
        V2rayConfig.OutboundBean.StreamSettingsBean.TcpSettingsBean tcpSettingsBean = new V2rayConfig.OutboundBean.StreamSettingsBean.TcpSettingsBean();
        tcpSettingsBean.setHeader(new V2rayConfig.OutboundBean.StreamSettingsBean.TcpSettingsBean.HeaderBean("none", null, null));
        ArrayList alpnList = new ArrayList();
        alpnList.add("h2");
        alpnList.add("http/1.1");
        // The server name is the domain argument, and the ALPN offers h2 before http/1.1.
        V2rayConfig.OutboundBean.StreamSettingsBean.TlsSettingsBean tlsSettingsBean = new V2rayConfig.OutboundBean.StreamSettingsBean.TlsSettingsBean(false, domain, alpnList, null, null, null, null, null, null, null, null, null, null, false, null, null, null, null);
        V2rayConfig.OutboundBean.StreamSettingsBean.SockoptBean sockoptBean = new V2rayConfig.OutboundBean.StreamSettingsBean.SockoptBean();
        sockoptBean.setDomainStrategy("UseIP");
        V2rayConfig.OutboundBean.StreamSettingsBean.HappyEyeballsBean happyEyeballsBean = new V2rayConfig.OutboundBean.StreamSettingsBean.HappyEyeballsBean();
        happyEyeballsBean.setInterleave(2);
        happyEyeballsBean.setMaxConcurrentTry(4);
        happyEyeballsBean.setPrioritizeIPv6(Boolean.FALSE);
        happyEyeballsBean.setTryDelayMs(250);
        sockoptBean.setHappyEyeballs(happyEyeballsBean);
        // VLESS over raw TCP with tls security.
        return new V2rayConfig.OutboundBean("proxy", "vless", outSettingsBean, new V2rayConfig.OutboundBean.StreamSettingsBean("tcp", "tls", tcpSettingsBean, null, null, null, null, null, tlsSettingsBean, null, null, null, null, null, null, sockoptBean), null, null, muxBean);
    }

    private static V2rayConfig.OutboundBean createWsOutbound(V2rayConfig.OutboundBean.OutSettingsBean outSettingsBean, HaloServer haloServer, String address, String domain, int port, String password, String flow, String path) {
        V2rayConfig.OutboundBean.MuxBean muxBean = new V2rayConfig.OutboundBean.MuxBean(haloServer.rayMuxCount > 0, Integer.valueOf(haloServer.rayMuxCount), null, null);
        V2rayConfig.OutboundBean.StreamSettingsBean.WsSettingsBean wsSettingsBean = new V2rayConfig.OutboundBean.StreamSettingsBean.WsSettingsBean();
        // The path comes from rayPath, as set up by setOutboundConfig.
        wsSettingsBean.setPath(path);
        // The WebSocket Host header is the server domain, so with rayUseIp == 1 it still carries
        // the domain rather than the dialed IP.
        wsSettingsBean.setHeaders(new V2rayConfig.OutboundBean.StreamSettingsBean.WsSettingsBean.HeadersBean(domain));
        ArrayList alpnList = new ArrayList();
        // Only http/1.1 is offered, since a WebSocket upgrade is an HTTP/1.1 request.
        alpnList.add("http/1.1");
        V2rayConfig.OutboundBean.StreamSettingsBean.TlsSettingsBean tlsSettingsBean = new V2rayConfig.OutboundBean.StreamSettingsBean.TlsSettingsBean(false, domain, alpnList, null, null, null, null, null, null, null, null, null, null, false, null, null, null, null);
        V2rayConfig.OutboundBean.StreamSettingsBean.SockoptBean sockoptBean = new V2rayConfig.OutboundBean.StreamSettingsBean.SockoptBean();
        sockoptBean.setDomainStrategy("UseIP");
        V2rayConfig.OutboundBean.StreamSettingsBean.HappyEyeballsBean happyEyeballsBean = new V2rayConfig.OutboundBean.StreamSettingsBean.HappyEyeballsBean();
        happyEyeballsBean.setInterleave(2);
        happyEyeballsBean.setMaxConcurrentTry(4);
        happyEyeballsBean.setPrioritizeIPv6(Boolean.FALSE);
        happyEyeballsBean.setTryDelayMs(250);
        sockoptBean.setHappyEyeballs(happyEyeballsBean);
        // Stream type ws with tls; only the WebSocket, TLS and sockopt slots are filled.
        return new V2rayConfig.OutboundBean("proxy", "vless", outSettingsBean, new V2rayConfig.OutboundBean.StreamSettingsBean("ws", "tls", null, null, wsSettingsBean, null, null, null, tlsSettingsBean, null, null, null, null, null, null, sockoptBean), null, null, muxBean);
    }

    public static void getInbounds(V2rayConfig v2rayConfig) {

        try {
            SettingsManager settingsManager = SettingsManager.INSTANCE;
            settingsManager.getHttpPort();
            // The SOCKS port from settings becomes the only local listening port.
            int socksPort = settingsManager.getSocksPort();

            V2rayConfig.InboundBean.InSettingsBean inSettingsBean = new V2rayConfig.InboundBean.InSettingsBean();
            // No authentication, UDP enabled, and user level 8, the same level given to the
            // outbound user in setOutboundConfig.
            inSettingsBean.setAuth("noauth");
            inSettingsBean.setUdp(true);
            inSettingsBean.setUserLevel(8);

            ArrayList<String> arr = new ArrayList<>();
            arr.add("http");
            arr.add("tls");

            // Sniffing is enabled for http and tls traffic only.
            V2rayConfig.InboundBean.SniffingBean sniffingBean = new V2rayConfig.InboundBean.SniffingBean(
                    true, arr, null, false
            );

            // The inbound is tagged socks and bound to loopback, so only this device can connect.
            V2rayConfig.InboundBean inboundBean = new V2rayConfig.InboundBean(
                    "socks", socksPort, "socks", "127.0.0.1", inSettingsBean, sniffingBean, null, null
            );

            // Clearing first means repeated calls leave exactly one SOCKS inbound rather than
            // accumulating copies.
            v2rayConfig.getInbounds().clear();
            v2rayConfig.getInbounds().add(inboundBean);

        } catch (Exception e) {
            // Errors are logged and swallowed; a failure before the clear leaves the previous
            // inbounds in place.
            AppLogger.log("com.example.vpnapp", e.toString());
        }
    }

    /**
     * 设置出站连接
     */
    public static String setOutboundConfig(HaloServer haloServer, String flag, V2rayConfig v2rayConfig) {

        // The default is error, and the debug override must come after it to win.
        v2rayConfig.getLog().setLoglevel("error");
        if (SwanApplication.getInstance().isDebug) {
            v2rayConfig.getLog().setLoglevel("warning");//debug开发时用
        }

        v2rayConfig.setRemarks(haloServer.getShowName());

        // Only rayUseIp exactly 1 dials serverIp, and any other value dials serverDomain. domain
        // stays serverDomain either way for TLS names and the WebSocket host.
        String server = haloServer.rayUseIp == 1 ? haloServer.serverIp : haloServer.serverDomain;
        String domain = haloServer.serverDomain;
        String sni = haloServer.serverSni;
        // An empty sni falls back to serverDomain before any builder sees it.
        if (TextHelper.isEmpty(sni)) {
            sni = haloServer.serverDomain;
        }
        String path = haloServer.rayPath;
        String flow = haloServer.serverFlow;
        // protocol starts as the flag and is rewritten only in the old branch; this value is what
        // gets published and returned.
        String protocol = flag;
        int port = 0;
        String user = "";

        // Each explicit flag selects its own port field. ws uses serverPort and decryptPassword,
        // while the others use decryptPasswordXray.
        if ("hysteria2".equals(flag)) {

            port = haloServer.serverPortHy2;
            user = haloServer.decryptPasswordXray;
        } else if ("tls".equals(flag)) {

            port = haloServer.serverPortTls;
            user = haloServer.decryptPasswordXray;
        } else if ("reality".equals(flag)) {

            port = haloServer.serverPortReality;
            user = haloServer.decryptPasswordXray;
        } else if ("ws".equals(flag)) {

            port = haloServer.serverPort;
            user = haloServer.decryptPassword;
            // ws and grpc clear flow, so their user entry carries none.
            flow = null;
        } else if ("grpc".equals(flag)) {

            port = haloServer.serverPortGrpc;
            user = haloServer.decryptPasswordXray;
            path = haloServer.serverPathGrpc;
            if (path == null) path = "";
            flow = null;
        } else if ("old".equals(flag)) {

            // The checks run in order and the first match wins. Example: serverProtocol VL-R,
            // rayNet tcp and raySslSecurity reality yield protocol reality with port serverPort
            // and user decryptPassword.
            port = haloServer.serverPort;
            user = haloServer.decryptPassword;
            // the protocol is derived from the server's own settings; stays empty when none matches
            protocol = "";
            // ws needs a positive serverPort, rayNet ws, and either VL-X or VL-R.
            if (port > 0 && "ws".equals(haloServer.rayNet) && ("VL-X".equals(haloServer.serverProtocol) || "VL-R".equals(haloServer.serverProtocol))) {
                protocol = "ws";
                flow = null;
            } else if (haloServer.serverPortGrpc > 0 && "grpc".equals(haloServer.rayNet) && ("VL-X".equals(haloServer.serverProtocol) || "VL-R".equals(haloServer.serverProtocol))) {
                // Only this old branch switches port, user and path to the gRPC fields.
                port = haloServer.serverPortGrpc;
                user = haloServer.decryptPasswordXray;
                path = haloServer.serverPathGrpc;
                if (path == null) path = "";
                protocol = "grpc";
                flow = null;
            } else if ("IKEv1/IKEv2".equals(haloServer.serverProtocol) || "IK2".equals(haloServer.serverProtocol)) {
                // ik2 has no builder below, so no proxy outbound is created for it.
                protocol = "ik2";
            } else if ("VL".equals(haloServer.serverProtocol) || "VL-X".equals(haloServer.serverProtocol)) {

                if (TextHelper.isNotEmpty(haloServer.raySslSecurity)) {
                    if ("tls".equals(haloServer.raySslSecurity)) {
                        protocol = "tls";
                    } else if ("xtls".equals(haloServer.raySslSecurity)) {
                        protocol = "tls";
                    }
                }
                // VL and VL-X always end as tls.
                protocol = "tls";
            } else if ("VL-R".equals(haloServer.serverProtocol)) {

                // VL-R whose raySslSecurity is neither tls nor reality leaves protocol empty.
                if (TextHelper.isNotEmpty(haloServer.raySslSecurity)) {
                    if ("tls".equals(haloServer.raySslSecurity)) {
                        protocol = "tls";
                    } else if ("reality".equals(haloServer.raySslSecurity)) {
                        protocol = "reality";
                    }
                }
            } else if ("SX-H2".equals(haloServer.serverProtocol)) {
                protocol = "hysteria2";
            }
        }

        // The result is published before the outbound is built, so readers of ProxySettings also
        // see "" or "ik2" when those arise.
        ProxySettings.getInstance().protocol = protocol;
        ProxySettings.getInstance().port = port;

        // A single user with id from user, level 8, encryption none and flow as set above; the
        // hysteria builder drops this list.
        V2rayConfig.OutboundBean.OutSettingsBean.VnextBean.UsersBean usersBean = new V2rayConfig.OutboundBean.OutSettingsBean.VnextBean.UsersBean(
                user, null, null, 8, "none", flow
        );

        ArrayList<V2rayConfig.OutboundBean.OutSettingsBean.VnextBean.UsersBean> vc = new ArrayList<>();
        V2rayConfig.OutboundBean.OutSettingsBean.VnextBean vc2 = new V2rayConfig.OutboundBean.OutSettingsBean.VnextBean(
                server, port, vc
        );
        vc.add(usersBean);

        ArrayList<V2rayConfig.OutboundBean.OutSettingsBean.VnextBean> listVnext = new ArrayList<>();
        listVnext.add(vc2);

        // Only the vnext slot is set, and every other settings field stays null.
        V2rayConfig.OutboundBean.OutSettingsBean outSettingsBean = new V2rayConfig.OutboundBean.OutSettingsBean(
                listVnext, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null
        );

        // For any protocol other than the five below, including "", "ik2" or an unknown flag, no
        // builder runs and this stays null.
        V2rayConfig.OutboundBean outboundBean = null;

        if ("hysteria2".equals(protocol)) {

            outboundBean = createHy2Outbound(outSettingsBean, haloServer, server, domain, port, user);
        } else if ("tls".equals(protocol)) {

            outboundBean = createTlsOutbound(outSettingsBean, haloServer, server, domain, sni, port, user, flow);
        } else if ("reality".equals(protocol)) {

            outboundBean = createRealityOutbound(outSettingsBean, haloServer, server, domain, sni, port, user, flow);
        } else if ("ws".equals(protocol)) {

            outboundBean = createWsOutbound(outSettingsBean, haloServer, server, domain, port, user, flow, path);
        } else if ("grpc".equals(protocol)) {

            outboundBean = createGrpcOutbound(outSettingsBean, haloServer, server, domain, port, user, flow, path);
        }

        // The order is proxy, direct, block, and the new list replaces any earlier outbounds. When
        // no builder ran, the first entry is null.
        ArrayList<V2rayConfig.OutboundBean> listOutbound = new ArrayList<>();
        listOutbound.add(outboundBean);
        listOutbound.add(createDirectOutbound());
        listOutbound.add(createBlockOutbound());

        v2rayConfig.setOutbounds(listOutbound);

        // For old this is the derived protocol; for every other flag it equals the flag itself.
        return protocol;
    }


}
