/*
 * Holds remote configuration values that Gson maps from JSON, accepting several key spellings for
 * many fields through alternate names. When reading, any listed name fills the field, while
 * writing uses only the primary name. Fields without annotations use their Java names as keys.
 */
package com.fenrivel.haloswan.ui.model;

import java.io.Serializable;
import java.util.HashMap;

import com.google.gson.annotations.SerializedName;

public class HaloServerRemote implements Serializable {
    /**
     * If the JSON carries more than one matching key, the one Gson reads last wins.
     */
    @SerializedName(alternate = {"server_domain", "server_host_url_multi"}, value = "serverDomain")
    public String serverDomain = "";
    @SerializedName(alternate = {"vl_country", "use_vl_cache_country"}, value = "vlCountry")
    public String vlCountry = "";
    @SerializedName("ipCountry")
    public String ipCountry;
    @SerializedName("clientAsn")
    public String clientAsn;
    @SerializedName(alternate = "vpn_ad_country", value = "")
    public String vpnAdCountry;
    /**
     * Has no annotation, so the key is the Java name, and 0 stays when the key is absent.
     */
    public int cType;
    public int dp;
    @SerializedName("ikp")
    public int ikp = 0;
    @SerializedName("resolvedCountry")
    public String resolvedCountry = "";
    @SerializedName(alternate = {"t_country", "vpn_connected_ad_country"}, value = "tCountry")
    public String tCountry = "";

    @SerializedName(alternate = "geo_country", value = "geoCountry")
    public String geoCountry = "";
    public String sdkInit = "";
    public String dServer2 = "";
    public String preServer2 = "";
    public String vDns = "";
    /**
     * Starts as null, so an absent key stays null, unlike the empty-string defaults around it.
     */
    @SerializedName(alternate = "ban_proxy_country", value = "bProxyC2")
    public String bProxyC2 = null;
    @SerializedName(alternate = {"n_country", "not_target_country_vpn"}, value = "nCountry")
    public String nCountry = null;
    /**
     * Absent keys keep the initial 0, because Gson builds the object through the implicit
     * no-argument constructor.
     */
    @SerializedName(alternate = {"ik_wait", "ad_wait_time_second"}, value = "ikWait")
    public int ikWait = 0;//second
    @SerializedName(alternate = {"vl_wait", "ad_vl_wait_time_second"}, value = "vlWait")
    public int vlWait = 0;//second
    @SerializedName(alternate = "smart_nodes_max", value = "smartNodesMax")
    public int smartNodesMax = 0;

    public String udpSort = "";
    public String tcpSort = "";
    @SerializedName(alternate = "normal_sort", value = "normalSort")
    public String normalSort = "";
    @SerializedName(alternate = "restricted_sort", value = "restrictedSort")
    public String restrictedSort = "";

    @SerializedName(alternate = {"admob_interstitial", "ad_interstitial_list"}, value = "admobInterstitial")
    public String admobInterstitial = "";

    /**
     * Starts as an empty mutable map, but a JSON null replaces it with null rather than leaving it
     * empty.
     */
    public HashMap<String,String> domainToIp = new HashMap<>();
}
