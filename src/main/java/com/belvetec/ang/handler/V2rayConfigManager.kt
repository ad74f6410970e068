/*
 * Builds the Xray JSON configuration for one HaloServer and returns it as pretty-printed text
 * inside a ConfigResult. getV2rayConfig delegates to getV2rayNormalConfig, which parses a cached
 * asset template and then mutates that single V2rayConfig in a fixed order: inbounds, outbound and
 * mux, routing, DNS, then local DNS plumbing. Routing rules are an ordered list where earlier
 * entries take precedence, so each step either appends or inserts at index 0 to set that
 * precedence. Settings come from MmkvManager, SettingsManager and DnsSettings, and the only state
 * kept between calls is the raw template text.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.fenrivel.haloswan.ui.model.HaloServer
import com.belvetec.ang.dto.ConfigResult
import com.belvetec.ang.dto.ERoutingMode
import com.belvetec.ang.dto.NetworkType
import com.belvetec.ang.dto.V2rayConfig
import com.belvetec.ang.dto.V2rayConfig.DnsBean.ServersBean
import com.belvetec.ang.dto.V2rayConfig.RoutingBean.RulesBean
import com.belvetec.ang.util.HttpUtil
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.Utils
import com.belvetec.ang.util.XrayConfigUtils
import logging.AppLogger
import dns.DnsSettings
import network.NetworkInfoUtil

/**
 * Stateless apart from the two template caches, so concurrent callers share only those strings.
 */
object V2rayConfigManager {

    /**
     * Raw text of v2ray_config.json, filled on the first non-empty read and reused when hev tun is
     * off.
     */
    private var initConfigCache: String? = null
    /**
     * Raw text of v2ray_config_with_tun.json, used instead of initConfigCache when hev tun is on.
     */
    private var initConfigCacheWithTun: String? = null

    /**
     * Upper bound in seconds that resolveOutboundDomainsToHosts waits for outbound hostname
     * lookups.
     */
    private const val RESOLVE_OUTBOUND_TIMEOUT_SEC = 5

    /**
     * Configure custom local DNS for Xray
     */
    private fun getCustomLocalDns(v2rayConfig: V2rayConfig): Boolean {
        try {
            // Fake DNS goes in at index 0 of the server list, ahead of what getDns built. getDns
            // replaces v2rayConfig.dns wholesale, so this method must run after it or the insert
            // is lost.
            if (MmkvManager.decodeSettingsBool("pref_fake_dns_enabled")) {
                val proxyGeositeList = arrayListOf("geosite:cn")
                // Its domain list is geosite:cn plus every geosite:/domain: entry from enabled
                // proxy and direct rulesets. Duplicates are kept.
                val list = getUserRule2Domain("proxy")
                val list2 = getUserRule2Domain("direct")
                v2rayConfig.dns?.servers?.add(
                    0, V2rayConfig.DnsBean.ServersBean(
                        "fakedns",
                        domains = proxyGeositeList + list + list2
                    )
                )
            }

            // With hev tun, DNS arrives through the socks inbound, so port 53 on that tag is sent
            // to dns-out ahead of every other rule.
            if (SettingsManager.isUsingHevTun()) {
                v2rayConfig.routing.rules.add(
                    0, V2rayConfig.RoutingBean.RulesBean(
                        port = "53",
                        inboundTag = arrayListOf("socks"),
                        outboundTag = "dns-out",
                    )
                )
            } else {
                // getInbounds clears the inbound list, so in the normal flow this is false. The
                // check only stops a second dns-in from being added if the method runs twice on
                // one config.
                val hasDnsInbound = v2rayConfig.inbounds
                    .any { it.protocol == "dokodemo-door" && it.tag == "dns-in" }

                if (!hasDnsInbound) {
                    // Only a literal IP from the first remote DNS server is used as the forwarding
                    // target. A hostname or an empty list falls back to 1.1.1.1.
                    val vpnDns = SettingsManager.getRemoteDnsServers().firstOrNull()
                        ?.takeIf { Utils.isPureIpAddress(it) }
                        ?: "1.1.1.1"

                    // An unset or unparsable pref_local_dns_port gives 10853, assuming
                    // Utils.parseInt returns its second argument in that case.
                    val dnsPort =
                        Utils.parseInt(
                            MmkvManager.decodeSettingsString("pref_local_dns_port"),
                            "10853".toInt()
                        )

                    v2rayConfig.inbounds.add(
                        V2rayConfig.InboundBean(
                            tag = "dns-in",
                            port = dnsPort,
                            protocol = "dokodemo-door",
                            listen = "127.0.0.1",
                            settings = V2rayConfig.InboundBean.InSettingsBean(
                                address = vpnDns,
                                port = 53,
                                network = "tcp,udp"
                            ),
                            sniffing = null
                        )
                    )
                }

                // Inserted at index 0 after any earlier inserts, so it is checked before the
                // googleapis.cn rule added by getRouting.
                v2rayConfig.routing.rules.add(
                    0, V2rayConfig.RoutingBean.RulesBean(
                        port = "53",
                        network = "tcp,udp",
                        inboundTag = arrayListOf("dns-in"),
                        outboundTag = "dns-out",
                    )
                )
            }

            // dns-out is added only once, so the routing rules above always have an outbound to
            // reach.
            val hasDnsOutbound = v2rayConfig.outbounds
                .any { it.protocol == "dns" && it.tag == "dns-out" }

            if (!hasDnsOutbound) {
                v2rayConfig.outbounds.add(
                    V2rayConfig.OutboundBean(
                        tag = "dns-out",
                        protocol = "dns",
                        settings = null,
                        streamSettings = null,
                        mux = null
                    )
                )
            }

            return true
        } catch (e: Exception) {
            AppLogger.log("com.fenrivel.haloswan","Failed to configure custom local DNS${e.message}")
            return false
        }
    }


    /**
     * Configure DNS servers, hosts and DNS routing rules for Xray (falls back to 1.1.1.1).
     */
    private fun getDns(
        haloServer: HaloServer,
        v2rayConfig: V2rayConfig
    ): Boolean {
        try {
            // Hosts stay empty unless the static domain-to-IP mapping further down applies.
            val hosts = mutableMapOf<String, Any>()
            val servers = ArrayList<Any>()
            val nameServers = ArrayList<String>()
            // This regexp matches every domain, so each VPS resolver below is a candidate for any
            // name.
            val foreignDomains = arrayListOf("regexp:[\\s\\S]*")

            val dnsSettings = DnsSettings.getInstance()
            // Each of the top three VPS resolvers uses port 53 and gets a direct routing rule, so
            // queries to it do not loop through the proxy.
            for (dns in dnsSettings.getVpsDnsTop3()) {
                AppLogger.log("V2rayConfig","随机dns: $dns")
                servers.add(
                    ServersBean(
                        address = dns,
                        port = 53,
                        domains = foreignDomains,
                        expectedIPs = null
                    )
                )
                v2rayConfig.routing.rules.add(
                    RulesBean(
                        ip = arrayListOf(dns),
                        domain = null,
                        outboundTag = "direct",
                        port = "53"
                    )
                )
            }

            val vpsPrimary = dnsSettings.getVpsDnsPrimary()
            // The primary resolver uses the configurable DNS port. Its IP goes to nameServers,
            // which later becomes one direct rule.
            if (vpsPrimary.isNotEmpty()) {
                servers.add(
                    ServersBean(
                        address = vpsPrimary,
                        port = dnsSettings.getDnsPort(),
                        domains = foreignDomains,
                        expectedIPs = null
                    )
                )
                nameServers.add(vpsPrimary)
            }
            // The secondary resolver is added only when NetworkInfoUtil reports a non-empty local
            // address.
            if (!NetworkInfoUtil.getLocalAddress().isNullOrEmpty()) {
                val vpsSecondary = dnsSettings.getVpsDnsSecondary()
                if (!vpsSecondary.isNullOrEmpty()) {
                    servers.add(
                        ServersBean(
                            address = vpsSecondary,
                            port = dnsSettings.getDnsPort(),
                            domains = foreignDomains,
                            expectedIPs = null
                        )
                    )
                    nameServers.add(vpsSecondary)
                }
            }

            if (servers.isEmpty()) {
                servers.add(
                    ServersBean(
                        address = "1.1.1.1",
                        port = 53,
                        domains = foreignDomains,
                        expectedIPs = null
                    )
                )
                v2rayConfig.routing.rules.add(
                    RulesBean(
                        ip = arrayListOf("1.1.1.1"),
                        domain = null,
                        outboundTag = "direct",
                        port = "53"
                    )
                )
            }

            // 添加用户指定的国内域名
            val directDomains = getUserRule2Domain("direct")
            // Direct-tagged domains are resolved by the first domestic server. skipFallback keeps
            // this server out of queries for other domains.
            if (directDomains.isNotEmpty()) {
                val domesticDnsList = SettingsManager.getDomesticDnsServers()
                val domesticDns = domesticDnsList.first()

                // When geosite:cn is among the direct domains, answers outside geoip:cn are not
                // accepted from this server. Example: ["geosite:cn","domain:a.org"] gives
                // expectedIPs ["geoip:cn"]; ["domain:a.org"] alone gives null.
                val expectedIPs = if (directDomains.contains("geosite:cn"))
                    arrayListOf<String>("geoip:cn")
                else null

                servers.add(
                    ServersBean(
                        address = domesticDns,
                        domains = directDomains,
                        expectedIPs = expectedIPs,
                        skipFallback = true,
                        tag = "domestic-dns"
                    )
                )
            }

            // 将服务器域名直接映射到服务器IP
            if (haloServer.serverProtocol !in listOf("IK2", "IKEv1/IKEv2", "IK3")
                 && haloServer.rayNet !="ws" && haloServer.openFixCache==0) {
                // Only DNS mode 1 pins serverDomain to serverIp. Other modes, the three IKE
                // protocol names, ws transport and openFixCache != 0 leave hosts empty.
                when (dnsSettings.getDnsMode()) {
                    1 -> {
                        hosts.put(haloServer.serverDomain, haloServer.serverIp)
                    }
                }
            }

            // Replaces any dns block from the template. The tag dns-module is what the last rule
            // below matches as an inboundTag.
            v2rayConfig.dns = V2rayConfig.DnsBean(servers = servers, hosts = hosts, tag = "dns-module")
            // A single rule covers the primary and secondary resolvers, with the port taken as a
            // string from getDnsPort.
            if (nameServers.isNotEmpty()) {
                v2rayConfig.routing.rules.add(
                    RulesBean(
                        ip = nameServers,
                        domain = null,
                        outboundTag = "direct",
                        port = dnsSettings.getDnsPort().toString()
                    )
                )
            }
            // Appended last, so the DNS module's own traffic goes to proxy only when no earlier
            // rule matched it.
            v2rayConfig.routing.rules.add(
                RulesBean(
                    domain = null,
                    inboundTag = arrayListOf("dns-module"),
                    outboundTag = "proxy"
                )
            )

            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * 修改V2Ray入站连接配置
     *
     * @param v2rayConfig V2Ray配置对象
     * @return 是否修改成功
     */
    private fun getInbounds(v2rayConfig: V2rayConfig): Boolean {
        try {
            // The HTTP port is read but not used for an inbound. Only socks is created.
            SettingsManager.getHttpPort()
            // The socks inbound listens on loopback with no auth. Sniffing http and tls with
            // routeOnly false lets the sniffed domain replace the destination.
            val socksPort = SettingsManager.getSocksPort()

            // 创建SOCKS入站配置
            val socksInbound = V2rayConfig.InboundBean(
                tag = "socks",
                port = socksPort,
                protocol = "socks",
                listen = "127.0.0.1",
                settings = V2rayConfig.InboundBean.InSettingsBean(
                    auth = "noauth",
                    udp = true,
                    userLevel = 8
                ),
                sniffing = V2rayConfig.InboundBean.SniffingBean(
                    enabled = true,
                    destOverride = arrayListOf("http", "tls"),
                    routeOnly = false
                )
            )

            // 添加入站配置到V2Ray配置中
            v2rayConfig.inbounds.clear()
            // 添加SOCKS入站
            v2rayConfig.inbounds.add(socksInbound)

            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * 创建路由配置
     * 根据用户设置的路由模式和规则，生成相应的V2Ray路由配置
     *
     * @param v2rayConfig V2Ray配置对象
     * @return 是否配置成功
     */
    private fun getRouting(v2rayConfig: V2rayConfig): Boolean {
        // 使用AsIs策略
        try {
            // AsIs matches domain rules only on the sniffed or requested domain and does not
            // resolve it for IP rules.
            v2rayConfig.routing.domainStrategy = "AsIs"
            v2rayConfig.routing.domainMatcher = "mph"

            // 获取用户自定义的路由规则
            val rules = MmkvManager.decodeSettingsString("pref_v2ray_routing_agent")
            // User proxy rules are appended before direct rules. Both come before any
            // mode-specific rule except the googleapis.cn insert at index 0.
            routingUserRule(rules.orEmpty(), "proxy", v2rayConfig)
            val directRules = MmkvManager.decodeSettingsString("pref_v2ray_routing_direct")
            routingUserRule(directRules.orEmpty(), "direct", v2rayConfig)
            // 获取当前路由模式
            val routingMode = MmkvManager.decodeSettingsString("pref_routing_mode") ?: ERoutingMode.GLOBAL_PROXY.value

            // 根据路由模式配置不同的路由规则
            if (routingMode == ERoutingMode.BYPASS_LAN.value) {

                // 绕过局域网的路由配置
                routingGeo(
                    "ip",
                    "private",
                    "direct",
                    v2rayConfig
                )
            } else if (routingMode == ERoutingMode.BYPASS_MAINLAND.value) {

                // 绕过中国大陆的路由配置
                routingGeo("", "cn", "direct", v2rayConfig)
                // Inserted at index 0, so this domain is always proxied before any user or geo
                // rule can send it direct.
                v2rayConfig.routing.rules.add(
                    0, RulesBean(
                        domain = arrayListOf("domain:googleapis.cn"),
                        outboundTag = "proxy"
                    )
                )
            } else if (routingMode == ERoutingMode.BYPASS_LAN_MAINLAND.value) {

                // 绕过局域网和中国大陆的路由配置
                routingGeo(
                    "ip",
                    "private",
                    "direct",
                    v2rayConfig
                )
                // An empty domainOrIp adds both geoip:cn and geosite:cn direct rules after
                // geoip:private.
                routingGeo("", "cn", "direct", v2rayConfig)
                v2rayConfig.routing.rules.add(
                    0, RulesBean(
                        domain = arrayListOf("domain:googleapis.cn"),
                        outboundTag = "proxy"
                    )
                )
            } else if (routingMode == ERoutingMode.GLOBAL_DIRECT.value) {
                // The port range 0-65535 matches every connection, making direct the outcome for
                // traffic not matched by earlier rules.
                val rulesLast = RulesBean(outboundTag = "direct", port = "0-65535")
                v2rayConfig.routing.rules.add(rulesLast)
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            // 配置路由失败，返回false
            return false
        }
    }

    /**
     * 从用户规则中提取指定出站标签的域名
     */
    private fun getUserRule2Domain(outboundTag: String): ArrayList<String> {
        val key = outboundTag
        val domainList = ArrayList<String>()
        val rules = MmkvManager.decodeRoutingRulesets()
        if (rules != null) {
            for (item2 in rules) {
                // Disabled rulesets are skipped entirely.
                if (!item2.enabled) continue
                if (item2.outboundTag == key && !item2.domain.isNullOrEmpty()) {
                    //排除geosite:private
                    item2.domain!!.forEach {
                        // Only geosite: and domain: entries are kept, minus geosite:private.
                        // Example: ["geosite:private","domain:x.org","full:y.com"] yields
                        // ["domain:x.org"].
                        if (it != "geosite:private" && (it.startsWith("geosite:") || it.startsWith("domain:"))) {
                            domainList.add(it)
                        }
                    }
                }
            }
        }
        // An empty list is returned when no rulesets are stored or none match.
        return domainList
    }

    /**
     * 获取普通的V2Ray配置
     *
     * @param context 应用上下文
     * @return 配置结果
     */
    private fun getV2rayNormalConfig(
        context: Context,
        haloServer: HaloServer,
        selectType: String,
    ): ConfigResult {
        val result = ConfigResult(false)

        val address = (haloServer.serverDomain?.takeIf { it.isNotBlank() }
            ?: haloServer.serverIp?.takeIf { it.isNotBlank() })
        if (address == null) {
            return result
        }
        // Anything neither a pure IP nor accepted by Utils.isValidUrl fails early with status
        // false and empty content.
        if (!Utils.isPureIpAddress(address) && !Utils.isValidUrl(address)) {
            AppLogger.log("com.fenrivel.haloswan","$address is an invalid ip or domain")
            return result
        }
        // A null template also returns the failed result unchanged.
        val v2rayConfig = initV2rayConfig(context) ?: return result

        // 配置入站连接
        getInbounds(v2rayConfig)
        // 配置出站连接
        val finalSelectType = XrayConfigUtils.setOutboundConfig(haloServer, selectType, v2rayConfig)

        // Must follow setOutboundConfig, since it reads outbounds[0] and the transport type that
        // call returns.
        updateOutboundWithGlobalSettings(haloServer, v2rayConfig, finalSelectType)
        // 配置路由和DNS
        getRouting(v2rayConfig)
        // The order matters: getDns replaces the dns block that getCustomLocalDns then extends,
        // and getCustomLocalDns adds its inbound after getInbounds has cleared the list.
        getDns(haloServer, v2rayConfig)
        getCustomLocalDns(v2rayConfig)
        // stats and policy from the template are cleared before serialization.
        v2rayConfig.stats = null
        v2rayConfig.policy = null
        // The Boolean results of the routing, inbound and DNS steps are not checked, so status
        // reaches true once the code gets this far.
        result.status = true
        result.content = JsonUtil.toJsonPretty(v2rayConfig).orEmpty()
        return result
    }

    /**
     * 读取或使用缓存的V2Ray配置
     */
    private fun initV2rayConfig(context: Context): V2rayConfig? {
        // The cache is chosen by the current hev tun setting. Switching modes reads the other
        // asset once and caches it separately.
        val assets = if (SettingsManager.isUsingHevTun()) {
            initConfigCacheWithTun ?: Utils.readTextFromAssets(context, "v2ray_config_with_tun.json")
                .takeIf { it.isNotEmpty() }?.also { initConfigCacheWithTun = it }
        } else {
            initConfigCache ?: Utils.readTextFromAssets(context, "v2ray_config.json")
                .takeIf { it.isNotEmpty() }?.also { initConfigCache = it }
        }

        // An empty asset is never cached, so the next call reads the file again.
        if (TextUtils.isEmpty(assets)) return null

        // Each call parses the cached text anew, so edits to the returned config never reach later
        // calls.
        return JsonUtil.fromJson(assets, V2rayConfig::class.java)
    }

    /**
     * 将所有出站节点的域名解析为 IP，写入 hosts，并将每个出站的 domainStrategy 设为 "UseIP"。
     * 解析超时或失败时不修改出站设置。
     */
    private fun resolveOutboundDomainsToHosts(v2rayConfig: V2rayConfig) {
        val allOutbounds = v2rayConfig.allProxyOutbound
        // Returns at once when no dns block exists, so it must run after getDns.
        val dns = v2rayConfig.dns ?: return
        // Existing hosts are copied into a mutable map. Resolved entries then overwrite any entry
        // with the same key.
        val hosts = dns.hosts?.toMutableMap() ?: mutableMapOf<String, Any>()

        // 在单线程中解析，带超时
        val executor = java.util.concurrent.Executors.newSingleThreadExecutor()
        try {
            val future = executor.submit(java.util.concurrent.Callable {
                val localHosts = mutableMapOf<String, Any>()
                for (outbound in allOutbounds) {
                    val addr = outbound.serverAddress ?: continue
                    if (addr.isEmpty()) continue
                    // Each address is resolved once even when several outbounds share it.
                    if (localHosts.containsKey(addr)) continue
                    val ips = HttpUtil.resolveHostToIP(addr, false)
                    if (!ips.isNullOrEmpty()) {
                        // A single IP is stored as a string and several as the list. An empty or
                        // null result adds no entry.
                        localHosts[addr] = if (ips.size == 1) ips[0] else ips
                    }
                }
                localHosts
            })

            // 最多等待 5 秒，超时则跳过预解析
            val resolvedHosts = future.get(RESOLVE_OUTBOUND_TIMEOUT_SEC.toLong(), java.util.concurrent.TimeUnit.SECONDS)
            // Reached only when every lookup finished within the timeout. On timeout or error no
            // outbound changes, but dns.hosts is still reassigned below with the existing entries.
            hosts.putAll(resolvedHosts)

            // Every proxy outbound switches to UseIP with happy eyeballs off, so it connects
            // through the hosts entries instead of its own resolution.
            for (outbound in allOutbounds) {
                val ss = outbound.ensureSockopt()
                ss.domainStrategy = "UseIP"
                ss.happyEyeballs = V2rayConfig.OutboundBean.StreamSettingsBean.HappyEyeballsBean(
                    enabled = false,
                    interleave = 2
                )
            }
        } catch (e: java.util.concurrent.TimeoutException) {
            AppLogger.log("com.fenrivel.haloswan","resolveOutboundDomainsToHosts 超时 ${RESOLVE_OUTBOUND_TIMEOUT_SEC}s，跳过预解析")
        } catch (e: Exception) {
            AppLogger.log("com.fenrivel.haloswan","resolveOutboundDomainsToHosts 异常: ${e.message}")
        } finally {
            // shutdown lets a running lookup finish in the background but accepts no new tasks.
            executor.shutdown()
        }

        dns.hosts = hosts
    }

    /**
     * 获取指定地理位置的路由配置
     *
     * @param domainOrIp 域名或IP标签
     * @param code 地理位置代码（如cn, private等）
     * @param tag 出站标签
     * @param v2rayConfig V2Ray配置对象
     */
    private fun routingGeo(domainOrIp: String, code: String, tag: String, v2rayConfig: V2rayConfig) {
        try {
            // 确保代码不为空
            if (!TextUtils.isEmpty(code)) {
                // 处理IP路由规则
                if (domainOrIp == "ip" || domainOrIp == "") {
                    // "ip" or "" creates a geoip rule. Example: code "private" gives ip
                    // ["geoip:private"].
                    val rulesIp = RulesBean(
                        outboundTag = tag,
                        ip = ArrayList()
                    )
                    rulesIp.ip?.add("geoip:" + code)
                    v2rayConfig.routing.rules.add(rulesIp)
                }
                // 处理域名路由规则
                if (domainOrIp == "domain" || domainOrIp == "") {
                    // "domain" or "" creates a geosite rule, so "" with "cn" appends geoip:cn,
                    // then geosite:cn.
                    val rulesDomain = RulesBean(
                        outboundTag = tag,
                        domain = ArrayList()
                    )
                    rulesDomain.domain?.add("geosite:" + code)
                    v2rayConfig.routing.rules.add(rulesDomain)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 根据用户自定义规则配置路由
     * @param routingRule 用户规则字符串，多个规则用逗号分隔
     * @param tag 出站标签
     * @param v2rayConfig V2Ray配置对象
     */
    private fun routingUserRule(routingRule: String, tag: String, v2rayConfig: V2rayConfig) {
        try {
            // 确保规则不为空
            if (!TextUtils.isEmpty(routingRule)) {
                // 初始化域名规则列表
                val rulesDomain = RulesBean(
                    outboundTag = tag,
                    domain = ArrayList()
                )
                // 初始化IP规则列表
                val rulesIp = RulesBean(
                    outboundTag = tag,
                    ip = ArrayList()
                )

                // Entries are split on commas and trimmed. Example: "geoip:private, domain:a.com,
                // ," gives one IP rule [geoip:private] and one domain rule [domain:a.com]. The
                // empty piece is dropped.
                val rules = routingRule.split(",").map { it.trim() }

                for (item in rules) {
                    when {
                        // IP地址、IP地址段或geoip规则
                        Utils.isIpAddress(item) || item.startsWith("geoip:") -> {
                            rulesIp.ip?.add(item)
                        }
                        item.isNotEmpty() -> {
                            rulesDomain.domain?.add(item)
                        }
                    }
                }

                // 如果有域名规则，添加到路由配置
                if ((rulesDomain.domain?.size ?: 0) > 0)
                    // The domain rule is appended before the IP rule. Neither is added when it is
                    // empty.
                    v2rayConfig.routing.rules.add(rulesDomain)

                // 如果有IP规则，添加到路由配置
                if ((rulesIp.ip?.size ?: 0) > 0)
                    v2rayConfig.routing.rules.add(rulesIp)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 更新出站配置以应用全局设置
     *
     * @param haloServer 服务器配置对象
     * @param v2rayConfig V2Ray配置对象
     * @param finalSelectType 最终的传输类型
     */
    private fun updateOutboundWithGlobalSettings(
        haloServer: HaloServer,
        v2rayConfig: V2rayConfig,
        finalSelectType: String,
    ) {
        try {
            // 获取第一个出站配置
            val outbound = if (v2rayConfig.outbounds.isEmpty()) null else v2rayConfig.outbounds[0]
            // 多路复用并发数，大于0时启用
            val enableMux = haloServer.rayMuxCount
            // rayMuxCount is both the switch and the value. Example: 8 enables mux with
            // concurrency and xudpConcurrency 8. Zero or below disables it.
            var muxEnabled = enableMux > 0
            if (outbound != null) {
                val protocol = outbound.protocol
                val streamSetting = outbound.streamSettings
                val currentNetwork = streamSetting?.network
                // hysteria2 selection or an XHTTP network forces mux off, whatever rayMuxCount
                // says.
                if (finalSelectType == "hysteria2" || currentNetwork == NetworkType.XHTTP.type) {
                    // hysteria2 和 XHTTP 不启用多路复用
                    muxEnabled = false
                }

                if (muxEnabled) {
                    // 启用多路复用并设置并发数
                    outbound.mux?.enabled = true
                    // 非Hysteria2协议配置xudp代理UDP 443端口
                    outbound.mux?.concurrency = enableMux
                    outbound.mux?.xudpConcurrency = enableMux
                    // UDP 443 traffic is rejected through xudp while mux is on.
                    outbound.mux?.xudpProxyUDP443 = "reject"
                    // VLESS 设置了 flow 时关闭并发
                    if (protocol.equals(
                            "VLESS",
                            ignoreCase = true
                        )
                    ) {
                        // Only the first user of the first vnext is checked. A non-empty flow sets
                        // concurrency to -1 but leaves xudpConcurrency as set.
                        val flow = outbound.settings?.vnext?.first()?.users?.first()?.flow
                        if (flow != null && flow.isNotEmpty()) {
                            // Example: VLESS with count 8 and a non-empty flow ends with
                            // concurrency -1 and xudpConcurrency 8.
                            outbound.mux?.concurrency = -1
                        }
                    }
                } else {
                    // 禁用多路复用
                    outbound.mux?.enabled = false
                    // 禁用连接复用
                    outbound.mux?.concurrency = -1
                }
            }
        } catch (e: Exception) {
            // 记录配置错误日志
            Log.e("com.fenrivel.haloswan", "Failed to update outbound with global settings", e)
        }
    }

    /**
     * 公共的V2Ray配置获取方法
     *
     * @param context 上下文对象
     * @return 配置结果
     */
    fun getV2rayConfig(
        context: Context,
        haloServer: HaloServer,
        selectType: String,
    ): ConfigResult {
        try {
            // Any exception from building the config gives status false and no content.
            return getV2rayNormalConfig(context,haloServer,selectType)
        } catch (e: Exception) {
            e.printStackTrace()
            // 获取配置失败，返回失败结果
            return ConfigResult(false)
        }
    }
}
