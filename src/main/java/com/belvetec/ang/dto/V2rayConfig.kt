package com.belvetec.ang.dto

/** The Xray core config: read from the asset template, filled by V2rayConfigBuilder, written back as JSON. */
data class V2rayConfig(
    var remarks: String? = null,
    var stats: Any? = null,
    val log: LogBean = LogBean(),
    var policy: Any? = null,
    val inbounds: ArrayList<InboundBean> = ArrayList(),
    var outbounds: ArrayList<OutboundBean> = ArrayList(),
    var dns: DnsBean? = null,
    val routing: RoutingBean = RoutingBean(),
) {
    /** The outbounds that lead to a server, in config order. */
    val allProxyOutbound: List<OutboundBean>
        get() = outbounds.filterNotNull().filter { it.protocol in PROXY_PROTOCOLS }

    data class LogBean(
        var access: String? = null,
        var error: String? = null,
        var loglevel: String? = null,
    )

    data class InboundBean(
        var tag: String = "",
        var port: Int = 0,
        var protocol: String = "",
        var listen: String? = null,
        val settings: Any? = null,
        val sniffing: SniffingBean? = null,
    ) {
        data class InSettingsBean(
            val auth: String? = null,
            val udp: Boolean = false,
            val userLevel: Int? = null,
        )

        data class SniffingBean(
            var enabled: Boolean = false,
            val destOverride: ArrayList<String> = ArrayList(),
            var routeOnly: Boolean? = null,
        )
    }

    data class OutboundBean(
        var tag: String = "proxy",
        var protocol: String = "",
        var settings: OutSettingsBean? = null,
        var streamSettings: StreamSettingsBean? = null,
        val proxySettings: Any? = null,
        val sendThrough: String? = null,
        var mux: MuxBean? = null,
    ) {
        /** The server address: the first vnext entry's, or the settings' own (hysteria). */
        val serverAddress: String?
            get() = settings?.vnext?.firstOrNull()?.address ?: settings?.address

        data class MuxBean(
            var enabled: Boolean = false,
            var concurrency: Int = 8,
            var xudpConcurrency: Int? = null,
            var xudpProxyUDP443: String? = null,
        )

        data class OutSettingsBean(
            var vnext: List<VnextBean>? = null,
            var fragment: Any? = null,
            var noises: Any? = null,
            var servers: List<Any>? = null,
            var response: Response? = null,
            var network: String? = null,
            var address: String? = null,
            var port: Int? = null,
            var domainStrategy: String? = null,
            var redirect: String? = null,
            var userLevel: Int? = null,
            var inboundTag: String? = null,
            var secretKey: String? = null,
            var peers: List<Any>? = null,
            var reserved: List<Int>? = null,
            var mtu: Int? = null,
            var obfsPassword: String? = null,
            var version: Int? = null,
        ) {
            data class VnextBean(
                var address: String? = null,
                var port: Int = 0,
                var users: List<UsersBean> = ArrayList(),
            ) {
                data class UsersBean(
                    var id: String? = null,
                    var alterId: Int? = null,
                    var security: String? = null,
                    var level: Int = 8,
                    var encryption: String? = null,
                    var flow: String? = null,
                )
            }

            data class Response(var type: String = "none")
        }

        data class StreamSettingsBean(
            var network: String = "tcp",
            var security: String? = null,
            var tcpSettings: TcpSettingsBean? = null,
            var kcpSettings: Any? = null,
            var wsSettings: WsSettingsBean? = null,
            var httpupgradeSettings: Any? = null,
            var xhttpSettings: XhttpSettingsBean? = null,
            var httpSettings: Any? = null,
            var tlsSettings: TlsSettingsBean? = null,
            var quicSettings: Any? = null,
            var realitySettings: TlsSettingsBean? = null,
            var grpcSettings: GrpcSettingsBean? = null,
            var hysteriaSettings: HysteriaSettingsBean? = null,
            var finalmask: FinalMaskBean? = null,
            var dsSettings: Any? = null,
            var sockopt: SockoptBean? = null,
        ) {
            data class TcpSettingsBean(var header: HeaderBean = HeaderBean()) {
                data class HeaderBean(
                    var type: String = "none",
                    var request: Any? = null,
                    var response: Any? = null,
                )
            }

            data class WsSettingsBean(
                var path: String? = "",
                var headers: HeadersBean = HeadersBean(),
            ) {
                data class HeadersBean(var Host: String? = "")
            }

            data class XhttpSettingsBean(
                var path: String? = null,
                var host: String? = null,
                var mode: String? = null,
                var extra: Any? = null,
            )

            data class GrpcSettingsBean(
                var serviceName: String = "",
                var multiMode: Boolean? = null,
            )

            data class TlsSettingsBean(
                var allowInsecure: Boolean = false,
                var serverName: String? = null,
                var alpn: List<String>? = null,
                var minVersion: String? = null,
                var maxVersion: String? = null,
                var preferServerCipherSuites: Boolean? = null,
                var cipherSuites: String? = null,
                var fingerprint: String? = null,
                var certificates: List<Any>? = null,
                var disableSystemRoot: Boolean? = null,
                var enableSessionResumption: Boolean? = null,
                var pinnedPeerCertificateChainSha256: List<String>? = null,
                var echConfigList: String? = null,
                var show: Boolean = false,
                var publicKey: String? = null,
                var shortId: String? = null,
                var spiderX: String? = null,
                var mldsa65Verify: String? = null,
            )

            data class HysteriaSettingsBean(
                var version: Int = 2,
                var auth: String? = null,
                var up: String? = null,
                var down: String? = null,
                var udphop: Any? = null,
            )

            data class FinalMaskBean(
                var quicParams: QuicParamsBean? = null,
                var udp: List<UdpMasksBean>? = null,
                var tcp: List<TcpMasksBean>? = null,
            ) {
                class QuicParamsBean
            }

            data class UdpMasksBean(
                var type: String = "",
                var settings: UdpMasksSettingsBean? = null,
            ) {
                data class UdpMasksSettingsBean(
                    var password: String? = null,
                    var packetSize: String? = null,
                )
            }

            data class TcpMasksBean(
                var type: String = "",
                var settings: FragmentSettingsBean? = null,
            )

            data class FragmentSettingsBean(
                var packets: String? = null,
                var length: Any? = null,
                var interval: Any? = null,
                var maxSplit: Any? = null,
            )

            data class SockoptBean(
                var domainStrategy: String? = null,
                var happyEyeballs: HappyEyeballsBean? = null,
            )

            data class HappyEyeballsBean(
                var interleave: Int? = null,
                var maxConcurrentTry: Int? = null,
                var prioritizeIPv6: Boolean? = null,
                var tryDelayMs: Int? = null,
            )
        }
    }

    data class DnsBean(
        var servers: ArrayList<Any>? = null,
        var hosts: Map<String, Any?>? = null,
        val clientIp: String? = null,
        val disableCache: Boolean? = null,
        val queryStrategy: String? = null,
        val tag: String? = null,
    ) {
        data class ServersBean(
            var address: String? = "",
            var port: Int? = null,
            var domains: List<String>? = null,
            var expectIPs: List<String>? = null,
            val skipFallback: Boolean? = null,
            val tag: String? = null,
        )
    }

    data class RoutingBean(
        var domainStrategy: String = "AsIs",
        var domainMatcher: String? = null,
        val rules: ArrayList<RulesBean> = ArrayList(),
    ) {
        data class RulesBean(
            var type: String = "field",
            var ip: ArrayList<String>? = null,
            var domain: ArrayList<String>? = null,
            var outboundTag: String = "",
            var port: String? = null,
            var inboundTag: ArrayList<String>? = null,
        )
    }

    companion object {
        /** The outbound protocols that lead to a server. */
        val PROXY_PROTOCOLS = setOf("vless", "vmess", "trojan", "shadowsocks", "socks", "http", "hysteria", "wireguard")
    }
}
