/*
 * Holds the fixed list of remote config key names as one public static array in an abstract class
 * with no other members, so it is read only through that field. Several settings appear under both
 * a camelCase and a snake_case spelling, such as vlCountry and vl_country, and each spelling is a
 * separate entry.
 */
package app.remote2;

public abstract class RemoteConfigKeys {
    /** Remote config keys. */
    public static final String[] remoteConfigKeys = {
            "serverDomain", "server_domain", "server_host_url_multi",
            "vlCountry", "vl_country", "use_vl_cache_country",
            "ipCountry", "ikp",
            "resolvedCountry",
            "clientAsn",
            "tCountry", "t_country",
            "vpn_connected_ad_country",
            "geoCountry", "geo_country",
            "sdkInit", "dServer2",
            "preServer2",
            "vDns",
            "dp", "cType",
            "bProxyC2", "ban_proxy_country",
            "nCountry", "n_country",
            "not_target_country_vpn",
            "ikWait", "ik_wait", "ad_wait_time_second",
            "vlWait", "vl_wait", "ad_vl_wait_time_second",
            "smartNodesMax", "smart_nodes_max",
            "udpSort",
            "tcpSort",
            "normalSort", "normal_sort",
            "restrictedSort", "restricted_sort",
            "admobInterstitial", "admob_interstitial",
            "ad_interstitial_list",
            "vpnAdCountry", "vpn_ad_country",
            "domainToIp",
    };
}
