package com.fenrivel.haloswan.ui.model;

import java.io.Serializable;
import java.util.HashMap;

import of.b_2;

public class HaloServerRemote implements Serializable {
    @b_2(alternate = {"server_domain", "server_host_url_multi"}, value = "serverDomain")
    public String serverDomain = "";
    @b_2(alternate = {"vl_country", "use_vl_cache_country"}, value = "vlCountry")
    public String vlCountry = "";
    @b_2("ipCountry")
    public String ipCountry;
    @b_2("clientAsn")
    public String clientAsn;
    @b_2(alternate = "vpn_ad_country", value = "")
    public String vpnAdCountry;
    public int cType;
    public int dp;
    @b_2("ikp")
    public int ikp = 0;
    @b_2("resolvedCountry")
    public String resolvedCountry = "";
    @b_2(alternate = {"t_country", "vpn_connected_ad_country"}, value = "tCountry")
    public String tCountry = "";

    @b_2(alternate = "geo_country", value = "geoCountry")
    public String geoCountry = "";
    public String sdkInit = "";
    public String dServer2 = "";
    public String preServer2 = "";
    public String vDns = "";
    @b_2(alternate = "ban_proxy_country", value = "bProxyC2")
    public String bProxyC2 = null;
    @b_2(alternate = {"n_country", "not_target_country_vpn"}, value = "nCountry")
    public String nCountry = null;
    @b_2(alternate = {"ik_wait", "ad_wait_time_second"}, value = "ikWait")
    public int ikWait = 0;//second
    @b_2(alternate = {"vl_wait", "ad_vl_wait_time_second"}, value = "vlWait")
    public int vlWait = 0;//second
    @b_2(alternate = "smart_nodes_max", value = "smartNodesMax")
    public int smartNodesMax = 0;

    public String udpSort = "";
    public String tcpSort = "";
    @b_2(alternate = "normal_sort", value = "normalSort")
    public String normalSort = "";
    @b_2(alternate = "restricted_sort", value = "restrictedSort")
    public String restrictedSort = "";

    @b_2(alternate = {"admob_interstitial", "ad_interstitial_list"}, value = "admobInterstitial")
    public String admobInterstitial = "";

    public HashMap<String,String> domainToIp = new HashMap<>();
}
