/*
 * Turns one HaloServer and a requested protocol name into a complete Xray JSON config, returned as
 * text inside a ConfigResult. buildConfig first checks the address and loads the template asset,
 * which is cached as text in cachedConfig. It then swaps in a local socks inbound and resolves
 * port, password and path per protocol. Next it builds one proxy outbound plus "direct" and
 * "block" outbounds and adjusts mux. It then calls applyRouting, buildDns and addDnsOutbound in
 * that order before serializing. Those helpers append to config.routing.rules, and some insert at
 * index 0, so call order sets rule priority; buildDns also fills the hosts map through
 * collectOutboundAddresses.
 */
package app.core

import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.webkit.URLUtil
import app.halo.ConfigTypeAdapter
import app.halo.DoubleBase
import app.halo.PortParser
import app.callbacks.JsonUtils
import app.callbacks.VpnUtils
import app.remote2.RemoteConfigManager
import app.teltetor.AppRuntimeHelper
import com.google.gson.GsonBuilder
import com.fenrivel.haloswan.ui.model.HaloServer
import com.fenrivel.haloswan.vpn.transport.TransportProfileParser
import com.belvetec.ang.dto.ConfigResult
import com.belvetec.ang.dto.ERoutingMode
import com.belvetec.ang.dto.NetworkType
import com.belvetec.ang.dto.RulesetItem
import com.belvetec.ang.dto.V2rayConfig
import com.belvetec.ang.dto.V2rayConfig.DnsBean
import com.belvetec.ang.dto.V2rayConfig.InboundBean
import com.belvetec.ang.dto.V2rayConfig.OutboundBean
import com.belvetec.ang.dto.V2rayConfig.OutboundBean.OutSettingsBean
import com.belvetec.ang.dto.V2rayConfig.OutboundBean.StreamSettingsBean
import com.belvetec.ang.dto.V2rayConfig.RoutingBean
import com.belvetec.ang.service.V2RayVpnService
import app.util.AppUtils
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Collections
import java.util.Locale

// V2rayConfigBuilder.kt contains: object V2rayConfigBuilder
object V2rayConfigBuilder {

    /**
     * Holds the raw template text after the first non-empty read and is shared by every later
     * call. Only text is kept, so each call parses a fresh V2rayConfig, which buildConfig then
     * mutates freely.
     */
    @JvmField
    var cachedConfig: String? = null

    /**
     * Build Xray outbound/DNS config JSON
     */
    @JvmStatic
    fun buildConfig(
        context: V2RayVpnService,
        server: HaloServer,
        protocol: String
    ): ConfigResult {
        // Starts as the requested protocol. Only the "old" branch rewrites it from server fields,
        // and the final value picks which outbound builder runs further down.
        var currProtocol = protocol
        // Written into mux.concurrency whenever mux ends up off, and also when a VLESS user
        // carries a flow.
        val disabledMuxConcurrency = -1
        // Status starts false, so every early return below hands back a failure with no content.
        val result = ConfigResult(false)

        val serverDomain = server.serverDomain
        val serverIp = server.serverIp
        val v2rayServerAddr: String
        // A non-blank domain wins over the IP. If both are null or blank, the build fails at once.
        if (serverDomain != null && !serverDomain.isBlank()) {
            v2rayServerAddr = serverDomain
        } else {
            if (serverIp == null || serverIp.isBlank()) {
                return result
            }
            v2rayServerAddr = serverIp
        }
        // Only non-IP addresses go through the pattern checks; an IP literal skips them. A host is
        // accepted if any one of the three checks matches.
        if (!PortParser.isIpAddress(v2rayServerAddr)) {
            var isValid = false
            if (v2rayServerAddr.isNotEmpty()) {
                try {
                    // A thrown exception is logged and leaves isValid false, so the address is
                    // rejected.
                    isValid = Patterns.WEB_URL.matcher(v2rayServerAddr).matches() ||
                        Patterns.DOMAIN_NAME.matcher(v2rayServerAddr).matches() ||
                        URLUtil.isValidUrl(v2rayServerAddr)
                } catch (e: Exception) {
                    Log.e("com.fenrivel.haloswan", "Failed to validate URL", e)
                }
            }

            if (!isValid) {
                return result
            }
        }

        val assetCfgFileName = "v2ray_config_with_tun.json"
        val config: V2rayConfig?
        var assetCfgFileContent = cachedConfig
        // The asset is read only while nothing is cached. A read failure yields "", which makes
        // config null below and returns the failed result.
        if (assetCfgFileContent == null) {
            val tmp = try {
                context.assets.open(assetCfgFileName).use { stream ->
                    BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { reader ->
                        reader.readText()
                    }
                }
            } catch (e: Exception) {
                Log.e("com.fenrivel.haloswan", "Failed to read asset file: $assetCfgFileName", e)
                ""
            }

            assetCfgFileContent = tmp
        }
        if (TextUtils.isEmpty(assetCfgFileContent)) {
            config = null
        } else {
            // Caches only non-empty text, so a failed read is retried on the next call.
            cachedConfig = assetCfgFileContent
            // Parses into a new object on every call, so the edits below never touch the cached
            // text.
            config = JsonUtils.gson.fromJson(assetCfgFileContent, V2rayConfig::class.java)
        }

        if (config == null) return result

        try {
            PortParser.parsePortOrDefault("10809".toInt(), AppStorage.getStorage().decodeString("pref_http_port"))
            // Receives 10808 as its default and the stored pref_socks_port string.
            val socksPort = PortParser.parsePortOrDefault(
                "10808".toInt(),
                AppStorage.getStorage().decodeString("pref_socks_port")
            )

            // The template's inbounds are replaced by a single socks inbound on loopback, with
            // sniffing for http and tls. If anything throws before clear(), the template inbounds
            // stay as loaded.
            val customCfg = InboundBean.InSettingsBean("noauth", true, 8)
            val customInbound = InboundBean("socks", socksPort, "socks", "127.0.0.1", customCfg,
                InboundBean.SniffingBean(
                    true,
                    arrayListOf("http", "tls"),
                    routeOnly = false
                ))
            config.inbounds.clear()
            config.inbounds.add(customInbound)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        config.log.loglevel = "error"

        config.remarks = server.showName
        // These three values feed every happyEyeballs block below: tryDelayMs 250,
        // maxConcurrentTry 4, interleave 2.
        val connectTimeout = 250
        val concurrency = 4
        val interleave = 2
        val index = server.rayUseIp
        // rayUseIp 1 selects the IP, and any other value selects the domain. The choice can still
        // be replaced by the isProtocolUsable check or by the ws/grpc/xhttp host logic further
        // down.
        var v2rayServerAddr2 = if (index == 1) server.serverIp else server.serverDomain
        val v2rayServerDomain = server.serverDomain
        val streamSetting = server.serverSni
        // A blank serverSni falls back to the domain. Only the reality branch reads v2raySni.
        val v2raySni = if (VpnUtils.isBlankString(streamSetting)) server.serverDomain else streamSetting
        var rayPath = server.rayPath
        var serverFlow = server.serverFlow
        var v2rayEncryptPassword: String?
        var proxyPort: Int
        // Each branch sets the port and password for the requested protocol. The ws, grpc and
        // xhttp branches also clear serverFlow, so their VLESS user has no flow. An unmatched name
        // leaves password "" and port 0.
        if ("hysteria2" == protocol) {
            proxyPort = server.serverPortHy2
            v2rayEncryptPassword = server.decryptPasswordXray
        } else if ("tls" == protocol) {
            proxyPort = server.serverPortTls
            v2rayEncryptPassword = server.decryptPasswordXray
        } else if ("reality" == protocol) {
            proxyPort = server.serverPortReality
            v2rayEncryptPassword = server.decryptPasswordXray
        } else if ("ws" == protocol) {
            // When rayNet is "ws" and no CF domain is set, the plain serverPort is used. Otherwise
            // serverPortWs is used, raised to 0 if negative: -1 becomes 0.
            if ("ws" == server.rayNet && VpnUtils.isBlankString(server.serverCfDomain)) {
                proxyPort = server.serverPort
            } else {
                proxyPort = server.serverPortWs
                if (proxyPort <= 0) {
                    proxyPort = 0
                }
            }
            // Prefers the Xray password and falls back to decryptPassword when it is blank.
            v2rayEncryptPassword = if (!VpnUtils.isBlankString(server.decryptPasswordXray)) server.decryptPasswordXray
            else server.decryptPassword
            serverFlow = null
        } else if ("grpc" == protocol) {
            proxyPort = server.serverPortGrpc
            v2rayEncryptPassword = server.decryptPasswordXray
            // A null gRPC path becomes "" and is used as the serviceName below.
            rayPath = server.serverPathGrpc ?: ""
            serverFlow = null
        } else if ("xhttp" == protocol) {
            proxyPort = server.serverPortXhttp
            v2rayEncryptPassword = server.decryptPasswordXray
            rayPath = server.serverPathXhttp ?: ""
            serverFlow = null
        } else if ("old" == protocol) {
            proxyPort = server.serverPort
            v2rayEncryptPassword = server.decryptPassword
            var wsPort: Int
            if ("ws" == server.rayNet && VpnUtils.isBlankString(server.serverCfDomain)) {
                wsPort = server.serverPort
            } else {
                wsPort = server.serverPortWs
                if (wsPort <= 0) {
                    wsPort = 0
                }
            }
            // The ws switch needs a positive ws port, rayNet "ws" and a VL-X or VL-R server. It
            // then overrides the port, password and flow set just above.
            if (wsPort > 0 && "ws" == server.rayNet &&
                ("VL-X" == server.serverProtocol || "VL-R" == server.serverProtocol)
            ) {
                v2rayEncryptPassword = if (!VpnUtils.isBlankString(server.decryptPasswordXray)) server.decryptPasswordXray
                else server.decryptPassword
                proxyPort = wsPort
                currProtocol = "ws"
                serverFlow = null
            } else if (server.serverPortGrpc > 0 && "grpc" == server.rayNet &&
                ("VL-X" == server.serverProtocol || "VL-R" == server.serverProtocol)
            ) {
                proxyPort = server.serverPortGrpc
                v2rayEncryptPassword = server.decryptPasswordXray
                rayPath = server.serverPathGrpc ?: ""
                currProtocol = "grpc"
                serverFlow = null
            } else if (server.serverPortXhttp > 0 && "xhttp" == server.rayNet &&
                ("VL-X" == server.serverProtocol || "VL-R" == server.serverProtocol || "VL" == server.serverProtocol)
            ) {
                proxyPort = server.serverPortXhttp
                v2rayEncryptPassword = server.decryptPasswordXray
                rayPath = server.serverPathXhttp ?: ""
                currProtocol = "xhttp"
                serverFlow = null
            } else if ("IKEv1/IKEv2" == server.serverProtocol || "IK2" == server.serverProtocol) {
                // Neither "ik2" nor "" has an outbound branch below, so proxyOutbound comes out
                // null for them.
                currProtocol = "ik2"
            } else if ("VL" == server.serverProtocol || "VL-X" == server.serverProtocol) {
                currProtocol = "tls"
            } else if ("VL-R" == server.serverProtocol) {
                // A VL-R server uses raySslSecurity only when it is exactly "tls" or "reality";
                // any other value, or a blank one, gives "".
                currProtocol = if (VpnUtils.isNotBlankString(server.raySslSecurity)) {
                    if ("tls" == server.raySslSecurity) {
                        "tls"
                    } else if ("reality" == server.raySslSecurity) {
                        "reality"
                    } else {
                        ""
                    }
                } else {
                    ""
                }
            } else if ("SX-H2" == server.serverProtocol) {
                currProtocol = "hysteria2"
            } else {
                currProtocol = ""
            }
        } else {
            v2rayEncryptPassword = ""
            proxyPort = 0
        }

        // Runs after protocol resolution, so it sees the final currProtocol. The ws/grpc/xhttp
        // block below can still override the address it sets.
        if (AppUtils.isProtocolUsable(server, currProtocol)) {
            v2rayServerAddr2 = server.serverIp
        }

        // XHTTP over REALITY keeps the plain server domain
        val isXhttpReality = "xhttp" == currProtocol && "xhttp" == server.rayNet &&
            "reality" == server.raySslSecurity
        // For ws, grpc and xhttp (except XHTTP over REALITY), the CF domain wins over the server
        // domain. A non-blank result becomes the dial address, the Host value and the TLS server
        // name. Example: CF "a.example" with server "b.example" makes all three "a.example".
        var hostDomain: String?
        val tlsServerName: String?
        if (("ws" == currProtocol || "grpc" == currProtocol || "xhttp" == currProtocol) && !isXhttpReality) {
            hostDomain = if (VpnUtils.isNotBlankString(server.serverCfDomain)) server.serverCfDomain else server.serverDomain
            if (VpnUtils.isNotBlankString(hostDomain)) {
                v2rayServerAddr2 = hostDomain
                tlsServerName = v2rayServerAddr2
            } else {
                // Both domains are blank here, so the dial address stays as chosen above and
                // Host/SNI fall back to serverDomain.
                hostDomain = v2rayServerDomain
                tlsServerName = hostDomain
            }
        } else {
            hostDomain = v2rayServerDomain
            tlsServerName = hostDomain
        }

        // The single VLESS user gets the resolved password and flow; the flow is null for ws, grpc
        // and xhttp.
        val xUser = OutSettingsBean.VnextBean.UsersBean(v2rayEncryptPassword, null, null, 8, "none", serverFlow)
        val xUsers = ArrayList<OutSettingsBean.VnextBean.UsersBean>()
        val xVnext = OutSettingsBean.VnextBean(v2rayServerAddr2, proxyPort, xUsers)
        xUsers.add(xUser)
        val xtlsVnext = ArrayList<OutSettingsBean.VnextBean>().also { it.add(xVnext) }
        // Shared settings object for every VLESS branch. The hysteria branch clears its vnext and
        // uses its own settings instead.
        val xtlsOutSettings = OutSettingsBean(
            xtlsVnext, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null
        )

        val proxyOutbound: OutboundBean?
        if ("hysteria2" == currProtocol) {
            // An invalid profile, or a "gecko_v1" profile without an obfs password, throws
            // IllegalArgumentException. Nothing here catches it, so it leaves buildConfig instead
            // of returning a failed result.
            val hy2Profile = TransportProfileParser.resolveHy2Profile(server)
            if (!hy2Profile.valid) {
                throw IllegalArgumentException("HY2 transport profile unavailable: " + hy2Profile.reason)
            }
            if ("gecko_v1" == hy2Profile.name && VpnUtils.isBlankString(server.decryptPasswordObfs)) {
                throw IllegalArgumentException("HY2 transport profile unavailable: missing_obfs")
            }
            val rayMuxCount = server.rayMuxCount
            val mux = OutboundBean.MuxBean(rayMuxCount > 0, rayMuxCount, null, null)
            xtlsOutSettings.vnext = null
            val hy2OutSettings = OutSettingsBean()
            // Hysteria takes the address and port directly on its settings rather than through
            // vnext.
            hy2OutSettings.address = v2rayServerAddr2
            hy2OutSettings.port = proxyPort
            hy2OutSettings.version = 2
            val hysteriaSettings = StreamSettingsBean.HysteriaSettingsBean(2, v2rayEncryptPassword, "", "", null)
            val alpn = ArrayList<String>()
            alpn.add("h3")
            // The SNI is the server domain, and ALPN is only h3.
            val tlsSettings = StreamSettingsBean.TlsSettingsBean(
                false, v2rayServerDomain, alpn, null, null, null, null, null, null, null, null, null, null,
                false, null, null, null, null
            )
            val obfsPassword = server.decryptPasswordObfs
            val finalMask: StreamSettingsBean.FinalMaskBean?
            if (VpnUtils.isNotBlankString(obfsPassword)) {
                val udpMask = StreamSettingsBean.UdpMasksBean(
                    "salamander",
                    StreamSettingsBean.UdpMasksBean.UdpMasksSettingsBean(obfsPassword, hy2Profile.packetSize)
                )
                val udpMasks = ArrayList<StreamSettingsBean.UdpMasksBean>()
                udpMasks.add(udpMask)
                finalMask = StreamSettingsBean.FinalMaskBean(StreamSettingsBean.FinalMaskBean.QuicParamsBean(), udpMasks)
            } else {
                finalMask = null
            }
            val sockopt = StreamSettingsBean.SockoptBean()
            sockopt.domainStrategy = "UseIP"
            val happyEyeballs = StreamSettingsBean.HappyEyeballsBean()
            happyEyeballs.interleave = interleave
            happyEyeballs.maxConcurrentTry = concurrency
            happyEyeballs.prioritizeIPv6 = false
            happyEyeballs.tryDelayMs = connectTimeout
            sockopt.happyEyeballs = happyEyeballs
            val streamSettings = StreamSettingsBean(
                "hysteria", "tls", null, null, null, null, null, null, tlsSettings, null, null, null,
                hysteriaSettings, finalMask, null, sockopt
            )
            // A mux is built from rayMuxCount here, but the mux pass below always disables it for
            // hysteria2.
            proxyOutbound = OutboundBean("proxy", "hysteria", hy2OutSettings, streamSettings, null, null, mux)
        } else if ("tls" == currProtocol) {
            val rayMuxCount = server.rayMuxCount
            val mux = OutboundBean.MuxBean(rayMuxCount > 0, rayMuxCount, null, null)
            val tcpSettings = StreamSettingsBean.TcpSettingsBean()
            tcpSettings.header = StreamSettingsBean.TcpSettingsBean.HeaderBean("none", null, null)
            val alpn = ArrayList<String>()
            alpn.add("h2")
            alpn.add("http/1.1")
            val tlsSettings = StreamSettingsBean.TlsSettingsBean(
                false, tlsServerName, alpn, null, null, null, null, null, null, null, null, null, null,
                false, null, null, null, null
            )
            val sockopt = StreamSettingsBean.SockoptBean()
            sockopt.domainStrategy = "UseIP"
            val happyEyeballs = StreamSettingsBean.HappyEyeballsBean()
            happyEyeballs.interleave = interleave
            happyEyeballs.maxConcurrentTry = concurrency
            happyEyeballs.prioritizeIPv6 = false
            happyEyeballs.tryDelayMs = connectTimeout
            sockopt.happyEyeballs = happyEyeballs
            val streamSettings = StreamSettingsBean(
                "tcp", "tls", tcpSettings, null, null, null, null, null, tlsSettings, null, null, null,
                null, null, null, sockopt
            )
            // Any TLS profile not named "default" adds a "tlshello" fragment mask built from the
            // profile's lengths, delays and maxSplit.
            val tlsProfile = TransportProfileParser.resolveTlsProfile(server)
            if ("tcp" == streamSettings.network && "tls" == streamSettings.security &&
                streamSettings.tlsSettings != null && "default" != tlsProfile.name
            ) {
                val fragment = StreamSettingsBean.FragmentSettingsBean(
                    "tlshello", tlsProfile.lengths, tlsProfile.delays, tlsProfile.maxSplit
                )
                val tcpMask = StreamSettingsBean.FinalMaskBean()
                tcpMask.tcp = Collections.singletonList(StreamSettingsBean.TcpMasksBean("fragment", fragment))
                streamSettings.finalmask = tcpMask
                // Only "cipher_fragment_v1" also overrides the fingerprint and the cipher suites.
                if ("cipher_fragment_v1" == tlsProfile.name) {
                    streamSettings.tlsSettings?.fingerprint = "unsafe"
                    streamSettings.tlsSettings?.cipherSuites = tlsProfile.cipherSuites
                }
            }
            proxyOutbound = OutboundBean("proxy", "vless", xtlsOutSettings, streamSettings, null, null, mux)
        } else if ("reality" == currProtocol) {
            val rayMuxCount = server.rayMuxCount
            val mux = OutboundBean.MuxBean(rayMuxCount > 0, rayMuxCount, null, null)
            // Uses serverSni, then the server domain, then the server domain again if still blank.
            // The REALITY public key and short id come from the server.
            val realitySni = if (VpnUtils.isNotBlankString(v2raySni)) v2raySni else v2rayServerDomain
            val tcpSettings = StreamSettingsBean.TcpSettingsBean()
            tcpSettings.header = StreamSettingsBean.TcpSettingsBean.HeaderBean("none", null, null)
            val alpn = ArrayList<String>()
            alpn.add("h2")
            alpn.add("http/1.1")
            val realitySettings = StreamSettingsBean.TlsSettingsBean(
                false, realitySni, alpn, null, null, null, null, "chrome", null, null, null, null, null,
                false, server.rayPubkey, server.decryptShortId, null, null
            )
            val sockopt = StreamSettingsBean.SockoptBean()
            sockopt.domainStrategy = "UseIP"
            val happyEyeballs = StreamSettingsBean.HappyEyeballsBean()
            happyEyeballs.interleave = interleave
            happyEyeballs.maxConcurrentTry = concurrency
            happyEyeballs.prioritizeIPv6 = false
            happyEyeballs.tryDelayMs = connectTimeout
            sockopt.happyEyeballs = happyEyeballs
            val streamSettings = StreamSettingsBean(
                "tcp", "reality", tcpSettings, null, null, null, null, null, null, null, realitySettings, null,
                null, null, null, sockopt
            )
            proxyOutbound = OutboundBean("proxy", "vless", xtlsOutSettings, streamSettings, null, null, mux)
        } else if ("ws" == currProtocol) {
            val rayMuxCount = server.rayMuxCount
            val mux = OutboundBean.MuxBean(rayMuxCount > 0, rayMuxCount, null, null)
            val wsSettings = StreamSettingsBean.WsSettingsBean()
            wsSettings.path = rayPath
            wsSettings.headers = StreamSettingsBean.WsSettingsBean.HeadersBean(hostDomain)
            val alpn = ArrayList<String>()
            alpn.add("http/1.1")
            val tlsSettings = StreamSettingsBean.TlsSettingsBean(
                false, tlsServerName, alpn, null, null, null, null, null, null, null, null, null, null,
                false, null, null, null, null
            )
            val sockopt = StreamSettingsBean.SockoptBean()
            sockopt.domainStrategy = "UseIP"
            val happyEyeballs = StreamSettingsBean.HappyEyeballsBean()
            happyEyeballs.interleave = interleave
            happyEyeballs.maxConcurrentTry = concurrency
            happyEyeballs.prioritizeIPv6 = false
            happyEyeballs.tryDelayMs = connectTimeout
            sockopt.happyEyeballs = happyEyeballs
            val streamSettings = StreamSettingsBean(
                "ws", "tls", null, null, wsSettings, null, null, null, tlsSettings, null, null, null,
                null, null, null, sockopt
            )
            proxyOutbound = OutboundBean("proxy", "vless", xtlsOutSettings, streamSettings, null, null, mux)
        } else if ("grpc" == currProtocol) {
            // For gRPC, rayMuxCount only turns on multiMode. The mux object itself is created
            // disabled.
            val multiMode = server.rayMuxCount > 0
            val mux = OutboundBean.MuxBean(false, disabledMuxConcurrency, null, null)
            val grpcSettings = StreamSettingsBean.GrpcSettingsBean()
            grpcSettings.serviceName = rayPath ?: ""
            grpcSettings.multiMode = multiMode
            val alpn = ArrayList<String>()
            alpn.add("h2")
            val tlsSettings = StreamSettingsBean.TlsSettingsBean(
                false, tlsServerName, alpn, null, null, null, null, null, null, null, null, null, null,
                false, null, null, null, null
            )
            val sockopt = StreamSettingsBean.SockoptBean()
            sockopt.domainStrategy = "UseIP"
            val happyEyeballs = StreamSettingsBean.HappyEyeballsBean()
            happyEyeballs.interleave = interleave
            happyEyeballs.maxConcurrentTry = concurrency
            happyEyeballs.prioritizeIPv6 = false
            happyEyeballs.tryDelayMs = connectTimeout
            sockopt.happyEyeballs = happyEyeballs
            val streamSettings = StreamSettingsBean(
                "grpc", "tls", null, null, null, null, null, null, tlsSettings, null, null, grpcSettings,
                null, null, null, sockopt
            )
            proxyOutbound = OutboundBean("proxy", "vless", xtlsOutSettings, streamSettings, null, null, mux)
        } else if ("xhttp" == currProtocol) {
            val mux = OutboundBean.MuxBean(false, disabledMuxConcurrency, null, null)
            // Takes raySslSecurity only when rayNet is "xhttp" and the value is non-blank;
            // otherwise "tls". Anything other than "tls" or "reality" throws out of buildConfig.
            val xhttpSecurity = if ("xhttp" == server.rayNet && !VpnUtils.isBlankString(server.raySslSecurity)) {
                server.raySslSecurity
            } else {
                "tls"
            }
            if ("tls" != xhttpSecurity && "reality" != xhttpSecurity) {
                throw IllegalArgumentException("Unsupported XHTTP security")
            }
            val isReality = "reality" == xhttpSecurity
            // REALITY needs a public key, short id, SNI, password, a path starting with "/" and a
            // port from 1 to 65535. Example: path "api" or port 0 throws.
            if (isReality && (VpnUtils.isBlankString(server.rayPubkey) || VpnUtils.isBlankString(server.decryptShortId) ||
                    VpnUtils.isBlankString(server.serverSni) || VpnUtils.isBlankString(v2rayEncryptPassword) ||
                    VpnUtils.isBlankString(rayPath) || rayPath?.startsWith("/") != true ||
                    proxyPort <= 0 || proxyPort > 65535)
            ) {
                throw IllegalArgumentException("Incomplete XHTTP REALITY endpoint")
            }
            val xhttpSettings = StreamSettingsBean.XhttpSettingsBean()
            xhttpSettings.path = rayPath ?: ""
            xhttpSettings.host = hostDomain
            // Mode is fixed to "stream-one". The xPaddingBytes extra is set only when the parser
            // returns a range for this security.
            xhttpSettings.mode = "stream-one"
            val xPaddingBytes = TransportProfileParser.readXPaddingRange(server, xhttpSecurity)
            if (xPaddingBytes != null) {
                xhttpSettings.extra = Collections.singletonMap("xPaddingBytes", xPaddingBytes)
            }
            val alpn = ArrayList<String>()
            alpn.add("h2")
            val tlsSettings = StreamSettingsBean.TlsSettingsBean(
                false, tlsServerName, alpn, null, null, null, null, null, null, null, null, null, null,
                false, null, null, null, null
            )
            // REALITY uses serverSni as is, with no domain fallback. The tlsSettings slot is left
            // null in that case.
            val realitySettings = if (isReality) {
                StreamSettingsBean.TlsSettingsBean(
                    false, server.serverSni, alpn, null, null, null, null, "chrome", null, null, null, null, null,
                    false, server.rayPubkey, server.decryptShortId, null, null
                )
            } else {
                null
            }
            val sockopt = StreamSettingsBean.SockoptBean()
            sockopt.domainStrategy = "UseIP"
            val happyEyeballs = StreamSettingsBean.HappyEyeballsBean()
            happyEyeballs.interleave = interleave
            happyEyeballs.maxConcurrentTry = concurrency
            happyEyeballs.prioritizeIPv6 = false
            happyEyeballs.tryDelayMs = connectTimeout
            sockopt.happyEyeballs = happyEyeballs
            val streamSettings = StreamSettingsBean(
                "xhttp", xhttpSecurity, null, null, null, null, xhttpSettings, null,
                if (isReality) null else tlsSettings, null, realitySettings, null, null, null, null, sockopt
            )
            proxyOutbound = OutboundBean("proxy", "vless", xtlsOutSettings, streamSettings, null, null, mux)
        } else {
            proxyOutbound = null
        }

        // The proxy outbound is always first, then "direct" (freedom with UseIP) and "block"
        // (blackhole with an http response). The mux pass depends on this order.
        val outboundList = ArrayList<OutboundBean?>()
        outboundList.add(proxyOutbound)
        val freedomSettings = OutSettingsBean()
        freedomSettings.domainStrategy = "UseIP"
        outboundList.add(OutboundBean("direct", "freedom", freedomSettings, null, null, null, null))
        val blackholeSettings = OutSettingsBean()
        blackholeSettings.response = OutSettingsBean.Response("http")
        outboundList.add(OutboundBean("block", "blackhole", blackholeSettings, null, null, null, null))
        @Suppress("UNCHECKED_CAST")
        config.outbounds = outboundList as ArrayList<OutboundBean>

        // Mux is on only when rayMuxCount > 0, and never for hysteria2 or an XHTTP network. A null
        // first outbound skips the whole pass.
        try {
            val firstOutbound: OutboundBean? = config.outbounds.firstOrNull()
            val rayMuxCount = server.rayMuxCount
            var enableMux = rayMuxCount > 0
            if (firstOutbound != null) {
                val outboundProtocol = firstOutbound.protocol
                if ("hysteria2" != currProtocol) {
                    if (firstOutbound.streamSettings?.network == NetworkType.XHTTP.type) {
                        enableMux = false
                    }
                } else {
                    enableMux = false
                }
                // Example: rayMuxCount 8 on tls with a non-empty flow gives enabled true,
                // xudpConcurrency 8 and concurrency -1. Without a flow, concurrency stays 8.
                if (enableMux) {
                    firstOutbound.mux?.enabled = true
                    firstOutbound.mux?.concurrency = rayMuxCount
                    firstOutbound.mux?.xudpConcurrency = rayMuxCount
                    firstOutbound.mux?.xudpProxyUDP443 = "reject"
                    if (outboundProtocol.equals("VLESS", ignoreCase = true)) {
                        val flow = firstOutbound.settings?.vnext?.firstOrNull()?.users?.firstOrNull()?.flow
                        if (!flow.isNullOrEmpty()) {
                            firstOutbound.mux?.concurrency = disabledMuxConcurrency
                        }
                    }
                } else {
                    firstOutbound.mux?.enabled = false
                    firstOutbound.mux?.concurrency = disabledMuxConcurrency
                }
            }
        } catch (e: Exception) {
            // Failures here are only logged; the outbound keeps whatever mux values were set
            // before the exception.
            Log.e("com.fenrivel.haloswan", "Failed to update outbound with global settings", e)
        }

        // The order matters. applyRouting appends the user and mode rules, and buildDns creates
        // config.dns and the DNS rules. addDnsOutbound then needs that dns object and puts its
        // port-53 rule at index 0, ahead of all the others.
        applyRouting(config)
        buildDns(server, config, currProtocol)
        addDnsOutbound(config)
        config.stats = null
        config.policy = null
        // Status is set before serialization, so an exception from toJson leaves buildConfig
        // without any result being returned.
        result.status = true

        // Pretty-printed without HTML escaping, so characters such as "<" and "=" stay literal. A
        // custom adapter is registered for the DoubleBase type.
        val prettyGson = GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .registerTypeAdapter(DoubleBase().type, ConfigTypeAdapter())
            .create()
        val json = prettyGson.toJson(config)
        result.content = json ?: ""
        return result
    }

    /**
     * Apply basic routing: agent/direct domains, mainland settings, etc.
     */
    @JvmStatic
    fun applyRouting(config: V2rayConfig) {
        // User domain rules come first, proxy before direct, then the mode rules. Any exception is
        // printed and leaves whatever rules were already added.
        try {
            config.routing.domainStrategy = "AsIs"
            config.routing.domainMatcher = "mph"

            // Domains to proxy
            val proxyDomains = AppStorage.getStorage().decodeString("pref_v2ray_routing_agent")
            addRoutingRules(proxyDomains ?: "", "proxy", config)

            // Domains to direct
            val directDomains = AppStorage.getStorage().decodeString("pref_v2ray_routing_direct")
            addRoutingRules(directDomains ?: "", "direct", config)

            // Routing mode
            val mode = AppStorage.getStorage().decodeString("pref_routing_mode") ?: ERoutingMode.GLOBAL_PROXY.value

            if (mode == ERoutingMode.BYPASS_LAN.value) {
                addGeoRule("ip", "private", config)
            } else if (mode == ERoutingMode.BYPASS_MAINLAND.value) {
                // Passing "" to addGeoRule adds both geoip:cn and geosite:cn as direct rules.
                addGeoRule("", "cn", config)
                // Inserted at index 0, so this domain goes to the proxy even though the cn rules
                // would otherwise send it direct.
                val domains = arrayListOf("domain:googleapis.cn")
                config.routing.rules.add(
                    0, RoutingBean.RulesBean(
                        domain = domains,
                        outboundTag = "proxy"
                    )
                )
            } else if (mode == ERoutingMode.BYPASS_LAN_MAINLAND.value) {
                addGeoRule("ip", "private", config)
                addGeoRule("", "cn", config)

                val domains = arrayListOf("domain:googleapis.cn")
                config.routing.rules.add(
                    0, RoutingBean.RulesBean(
                        domain = domains,
                        outboundTag = "proxy"
                    )
                )
            } else if (mode == ERoutingMode.GLOBAL_DIRECT.value) {
                // A catch-all direct rule covering every port. It is appended after the user
                // rules, so those still match first.
                config.routing.rules.add(
                    RoutingBean.RulesBean(
                        outboundTag = "direct",
                        port = "0-65535"
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Add GEO routing rules based on IP / domain criteria.
     */
    @JvmStatic
    fun addGeoRule(type: String, routingOther: String, config: V2rayConfig) {
        // Type "ip" adds only a geoip rule, "domain" only a geosite rule, and "" both, ip first.
        // Every rule goes to "direct". An empty routingOther adds nothing. Example: ("ip",
        // "private") adds one rule for "geoip:private".
        try {
            if (!TextUtils.isEmpty(routingOther)) {
                if (type == "ip" || type == "") {
                    val rules = RoutingBean.RulesBean()
                    rules.outboundTag = "direct"
                    rules.ip = ArrayList()
                    rules.ip?.add("geoip:" + routingOther)
                    config.routing.rules.add(rules)
                }

                if (type == "domain" || type == "") {
                    val rules = RoutingBean.RulesBean()
                    rules.outboundTag = "direct"
                    rules.domain = ArrayList()
                    rules.domain?.add("geosite:" + routingOther)
                    config.routing.rules.add(rules)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Parse a routing rule string and convert into domain/IP rules.
     * [routingDomain] format: comma-separated entries.
     * [routingOut] = outbound tag, e.g. proxy/direct
     */
    @JvmStatic
    fun addRoutingRules(routingDomain: String, routingOut: String, config: V2rayConfig) {
        // Splits on commas and trims each entry. Entries PortParser.isIpOrCidr accepts, or that
        // start with "geoip:", go to the IP rule. Other non-empty entries go to the domain rule,
        // and blanks are dropped.
        try {
            if (!TextUtils.isEmpty(routingDomain)) {
                val rulesdomain = RoutingBean.RulesBean()
                rulesdomain.outboundTag = routingOut
                rulesdomain.domain = ArrayList()

                val rulesip = RoutingBean.RulesBean()
                rulesip.outboundTag = routingOut
                rulesip.ip = ArrayList()

                val routings = routingDomain.split(",")
                    .map { it.trim() }

                for (route in routings) {
                    if (PortParser.isIpOrCidr(route) || route.startsWith("geoip:")) {
                        rulesip.ip?.add(route)
                    } else if (route.isNotEmpty()) {
                        rulesdomain.domain?.add(route)
                    }
                }

                // Each rule is added only if it got entries, domain rule before IP rule. Example:
                // "example.com, ," yields just one domain rule.
                if (rulesdomain.domain!!.size > 0) {
                    config.routing.rules.add(rulesdomain)
                }
                if (rulesip.ip!!.size > 0) {
                    config.routing.rules.add(rulesip)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Build DNS servers, hosts and DNS routing rules and add them to config
     */
    @JvmStatic
    fun buildDns(server: HaloServer, config: V2rayConfig, currOutBoundProtocol: String) {
        // Collects DNS servers, hosts pins and direct routes for the DNS servers, then stores them
        // as config.dns. Every error is printed and swallowed, which can leave config.dns unset
        // and some rules already added.
        val dnsPort = 53
        try {
            val hosts = LinkedHashMap<String, String?>()
            val servers = ArrayList<Any>()

            val routingRules = ArrayList<String>()
            // The pattern matches any domain name, so each server built with it is used for all
            // queries.
            val configDNS = arrayListOf("regexp:[\\s\\S]*")

            AppRuntimeHelper.getInstance()
            val riskDns = AppRuntimeHelper.getVpsDnsTop3()
            // Each entry is queried on port 53 and gets its own direct rule, so queries to it
            // bypass the proxy.
            for (entry in riskDns) {
                servers.add(DnsBean.ServersBean(entry, dnsPort, configDNS, null))
                config.routing.rules.add(
                    RoutingBean.RulesBean(
                        ip = arrayListOf(entry),
                        outboundTag = "direct",
                        port = "53"
                    )
                )
            }

            val uif = RemoteConfigManager.loadRemote()

            // Remote config may be absent or lack preServer2; both give "".
            val env = if (uif?.preServer2 == null) "" else uif.preServer2

            var v2rayServerIp: String? = env
            if (TextUtils.isEmpty(env)) {
                v2rayServerIp = ""
            } else if (!TextUtils.isEmpty(env)) {
                // Splits on commas, drops trailing empty pieces and picks one entry at random.
                // Example: "a,b," picks "a" or "b" on each build.
                val servers1 = env.split(",").dropLastWhile { it.isEmpty() }.toMutableList()
                if (servers1.size > 0) {
                    Collections.shuffle(servers1)
                    v2rayServerIp = servers1[0]
                }
            }

            // Never null here, because both branches above assign it. An empty pick is skipped.
            if (v2rayServerIp!!.isNotEmpty()) {
                // The DNS port comes from AppRuntimeHelper.getCardWidth(), and the direct rule
                // below uses the same value.
                val serverPort = AppRuntimeHelper.getCardWidth()
                servers.add(DnsBean.ServersBean(v2rayServerIp, serverPort, configDNS, null))
                routingRules.add(v2rayServerIp)
            }

            val uifDynamicDistribution = RemoteConfigManager.loadRemote()

            // The dServer2 list is handled like preServer2: one random entry on the same port,
            // also routed direct.
            val dtds = if (uifDynamicDistribution?.dServer2 == null) "" else uifDynamicDistribution.dServer2
            if (dtds.isNotEmpty()) {
                val env1: String? = RemoteConfigManager.loadRemote()?.dServer2 ?: ""
                var envStr: String? = if (env1 == null) "" else env1
                if (!TextUtils.isEmpty(env1)) {
                    if (!TextUtils.isEmpty(env1)) {
                        val servers1 = env1?.split(",")?.dropLastWhile { it.isEmpty() }?.toMutableList()
                        if (servers1!!.size > 0) {
                            Collections.shuffle(servers1)
                            val env1Domain = servers1[0]
                            envStr = env1Domain
                        }
                    }
                }

                if (!envStr.isNullOrEmpty()) {
                    val serverPort = AppRuntimeHelper.getCardWidth()
                    servers.add(
                        DnsBean.ServersBean(
                            envStr,
                            serverPort,
                            configDNS,
                            null
                        )
                    )
                    routingRules.add(envStr)
                }
            }

            // The fallback is added only when no other source gave a server. Its direct rule keeps
            // queries on port 53 outside the proxy.
            if (servers.isEmpty()) {
                servers.add(DnsBean.ServersBean("1.1.1.1", dnsPort, configDNS, null))

                val rulesv4s = arrayListOf("1.1.1.1")
                config.routing.rules.add(
                    RoutingBean.RulesBean(
                        ip = rulesv4s,
                        outboundTag = "direct",
                        port = "53"
                    )
                )
            }

            // Domains of enabled direct ruleset items get the first domestic DNS server. They skip
            // fallback, and they expect geoip:cn answers only when geosite:cn is among them.
            val directDomains = getRulesetDomains("direct")
            if (!directDomains.isEmpty()) {
                val domesticDns = DomesticDns.getDomesticDnsServers()
                val mainland = domesticDns.firstOrNull() as String?
                val domainIps = if ("geosite:cn" in directDomains) arrayListOf("geoip:cn") else null
                servers.add(
                    DnsBean.ServersBean(
                        address = mainland,
                        domains = directDomains,
                        expectIPs = domainIps,
                        skipFallback = true,
                        tag = "domestic-dns"
                    )
                )
            }

            // Pin the server domain to its IP unless the protocol or server settings rule it out
            if (!listOf("IK2", "IKEv1/IKEv2", "IK3").contains(server.serverProtocol) &&
                "ws" != server.rayNet && server.openFixCache == 0
            ) {
                // Pinning further needs remote cType 1. The server domain then maps to serverIp in
                // hosts.
                val protectV2rayServer = RemoteConfigManager.loadRemote()
                if ((protectV2rayServer?.cType ?: 0) == 1) {
                    hosts[server.serverDomain] = server.serverIp
                }
            }

            // May add more hosts entries, overwriting the same domain key. The returned set is not
            // used here.
            collectOutboundAddresses(server, currOutBoundProtocol, config, hosts)

            config.dns = DnsBean(servers, hosts, tag = "dns-module")

            // Queries to the remote DNS servers on that port go direct, so they do not loop
            // through the proxy.
            if (routingRules.isNotEmpty()) {
                config.routing.rules.add(
                    RoutingBean.RulesBean(
                        ip = routingRules,
                        outboundTag = "direct",
                        port = AppRuntimeHelper.getCardWidth().toString()
                    )
                )
            }
            // Queries made by the DNS module itself, tagged "dns-module", are sent through the
            // proxy.
            val configTag = arrayListOf("dns-module")
            config.routing.rules.add(
                RoutingBean.RulesBean(
                    domain = null,
                    outboundTag = "proxy",
                    inboundTag = configTag
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Add dns-out outbound and routing rule
     */
    @JvmStatic
    fun addDnsOutbound(config: V2rayConfig) {
        // Errors are ignored silently, so a failure can leave the config without dns-out.
        try {
            // Fake dns
            val enableFakeDns = AppStorage.getStorage().decodeBool("pref_fake_dns_enabled")
            // The fakedns entry goes to the front of the server list. Its domains are direct
            // ruleset domains, then proxy ones, then geosite:cn. With config.dns null, nothing is
            // added.
            if (enableFakeDns) {
                val fakeDnsDomains = arrayListOf("geosite:cn")
                val proxyDomains = getRulesetDomains("proxy")
                val directDomains = getRulesetDomains("direct")

                config.dns?.servers?.add(
                    0,
                    DnsBean.ServersBean("fakedns", domains = directDomains + (proxyDomains + fakeDnsDomains))
                )
            }

            // Route port-53 traffic from the socks inbound to dns-out.
            val dnsProtocol = arrayListOf("socks")
            val newRule = RoutingBean.RulesBean(
                outboundTag = "dns-out",
                port = "53",
                inboundTag = dnsProtocol
            )
            // At index 0, this rule sends socks port-53 traffic to dns-out before any other rule
            // can match.
            config.routing.rules.add(0, newRule)

            // Find whether dns-out outbound exists. If not, add it.
            var outboundexist = false

            // return@forEach only moves on to the next outbound. The flag only ever turns true, so
            // the result is the same.
            config.outbounds.orEmpty().filterNotNull().forEach { outbound ->
                if (outbound.protocol == "dns" && outbound.tag == "dns-out") {
                    outboundexist = true
                    return@forEach
                }
            }

            // Adds dns-out only if missing. buildConfig has just replaced the outbounds with its
            // own list, so there it is always added.
            if (!outboundexist) {
                val dnsoutter = OutboundBean(
                    "dns-out",
                    "dns",
                    null,
                    null,
                    mux = null
                )
                config.outbounds.add(dnsoutter)
            }

        } catch (e: Exception) {
        }
    }

    /**
     * Reads the ruleset JSON array and keeps domains from enabled items whose tag matches. Only
     * entries starting with "geosite:" or "domain:" are kept, except "geosite:private". Duplicates
     * stay, and malformed JSON throws to the caller. Example: ["geosite:cn", "full:x",
     * "geosite:private"] gives ["geosite:cn"].
     */
    @JvmStatic
    fun getRulesetDomains(outbound: String): ArrayList<String> {
        val domains = ArrayList<String>()
        val rulesetJson = AppStorage.getStorage().decodeString("pref_routing_ruleset")

        val ruleset = if (rulesetJson.isNullOrEmpty()) {
            null
        } else {
            JsonUtils.gson.fromJson(rulesetJson, Array<RulesetItem>::class.java).toList()
        }

        ruleset?.forEach { item ->
            if (item.enabled && item.outboundTag == outbound) {
                if (!item.domain.isNullOrEmpty()) {
                    item.domain?.forEach { domain ->
                        if (domain != "geosite:private" && (domain.startsWith("geosite:") || domain.startsWith("domain:"))) {
                            domains.add(domain)
                        }
                    }
                }
            }
        }
        return domains
    }

    /**
     * Collect outbound addresses that need host pinning
     */
    @JvmStatic
    fun collectOutboundAddresses(
        server: HaloServer,
        currOutBoundProtocol: String,
        config: V2rayConfig,
        hosts: LinkedHashMap<String, String?>
    ): Set<String> {
        // Pinning applies only to ws, grpc and xhttp; any other protocol returns an empty set with
        // hosts untouched.
        if (currOutBoundProtocol !in listOf("ws", "grpc", "xhttp")) return emptySet()

        val cfDomain = server.serverCfDomain?.takeIf { it.isNotBlank() }
        // For xhttp, both domains must exist and differ after normalizing. Example: CF
        // "Cdn.Example." and server "cdn.example" normalize equal and return empty.
        if (currOutBoundProtocol == "xhttp") {
            val normalizedCf = normalizeDomain(cfDomain)
            val normalizedSvr = normalizeDomain(server.serverDomain)
            if (normalizedCf == null || normalizedSvr == null || normalizedCf == normalizedSvr) {
                return emptySet()
            }
        }

        // cfDomain (if present) is preferred; fallback to serverDomain
        val targetDomain = cfDomain ?: server.serverDomain
        // An IP target has nothing to pin.
        if (targetDomain.isNullOrBlank() || PortParser.isIpAddress(targetDomain)) return emptySet()

        // With a CF domain only the ping-selected Cloudflare IPs other than the server IP are candidates;
        // otherwise the server IP is a candidate when pingResult2 is 2.
        val rankedProxyIps: List<String?> = if (cfDomain != null) {
            listOf(server.pingSelectedCfIp)
                .filterNot { it == server.serverIp }
        } else {
            listOf(server.pingSelectedCfIp, if (server.pingResult2 != 2) null else server.serverIp)
        }
        // The first non-blank IP in ranking order wins. With none, nothing is pinned.
        val selectedProxyIp = rankedProxyIps.firstOrNull { !it.isNullOrBlank() && PortParser.isIpAddress(it) }
            ?: return emptySet()

        val pinned = mutableSetOf<String>()
        // Only outbounds on the same network and not REALITY are pinned, and only when the address
        // equals the target domain ignoring case. Example: "CDN.example" matches target
        // "cdn.example" and maps to the chosen IP.
        for (outbound in config.allProxyOutbound) {
            val ss = outbound.streamSettings ?: continue
            if (ss.network != currOutBoundProtocol || ss.security == "reality") continue
            val address = outbound.serverAddress ?: continue
            if (address.isBlank() || !address.equals(targetDomain, ignoreCase = true) || PortParser.isIpAddress(address)) continue
            hosts[address] = selectedProxyIp
            pinned += address
        }
        return pinned
    }

    /**
     * Trim, drop a trailing dot and lowercase a domain; null when nothing is left.
     */
    @JvmStatic
    fun normalizeDomain(domain: String?): String? {
        // Example: " Example.COM. " gives "example.com", and "." gives null. Only one trailing dot
        // is removed, so "a.." gives "a.".
        return domain?.trim()?.removeSuffix(".")?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }
    }
}
