/*
 * Holds one server entry as it arrives in JSON with short keys, and turns it into a HaloServer.
 * Gson fills the fields directly, private ones included. Each field's name is its JSON key unless
 * @SerializedName or @JsonAdapter says otherwise. The getters and setters only read and write
 * those fields. parseServer is the one path out: it rejects entries whose pt is not a known
 * protocol, and "VL" entries that lack a host, port and secret. It then copies the fields into a
 * fresh HaloServer under their long names, normalizing the country code and resolving a country
 * name on the way.
 */
package com.fenrivel.haloswan.ui.model;

import android.text.TextUtils;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.fenrivel.haloswan.streaming.ServiceAccessSnapshot;

import java.io.Serializable;
import java.util.Objects;

import app.json.OfferIdentity;

import app.region.RegionCodes;

public class HaloServerShort implements Serializable {
    /**
     * Fixed so that instances written with Java serialization can be read back after recompiling.
     * Changing it makes previously written instances fail to deserialize.
     */
    private static final long serialVersionUID = 2L;

    public String st;

    public String sn;

    /**
     * ip
     */
    public String sip;

    /**
     * ip
     */
    public String oip;

    /**
     * 国家
     */
    public String scc;

    /**
     * 市区
     */
    public String scity;

    /**
     * 域名
     */
    public String sd;

    public String scfd;
    /**
     * 端口
     */
    public int sp;

    private String spag;
    private String spaxh;
    private int spg;

    private int sph;

    private int spi;
    private int spr;
    public String sf;
    public String sni;

    private int spt;
    private int spw;

    private int spxh;

    /**
     * 验证账号
     */
    public String a;

    /**
     * 验证密码
     */
    public String p;

    /**
     * 验证密码
     */
    private String px;
    /**
     * 验证密码
     */
    private String pik;
    private String po;

    /**
     * 验证密码
     */
    public String psk;

    public String rpk;
    /**
     * Stays "VL" when the JSON leaves pt out, because Gson keeps initializer values for absent
     * keys when it builds through the default constructor. Such an entry must then pass the host,
     * port and secret check in parseServer.
     */
    public String pt = "VL";

    public String rht;
    public int rmc;
    public String rn;
    public String re;
    public String rp;
    public int rui;
    public String rss;
    public String ssid;
    private int pr;

    public int cw = 0;

    public int vw;

    /**
     * Read from any of the three key spellings, and written back as "lid"; if several appear, the
     * last one read wins. nuid below follows the same rule.
     */
    @SerializedName(value = "lid", alternate = {"locationId", "location_id"})
    public String lid;

    @SerializedName(value = "nuid", alternate = {"nodeUid", "node_uid"})
    public String nuid;

    /**
     * These three strings go through the OfferIdentity adapter rather than Gson's plain string
     * handling. parseServer passes them to HaloServer unchanged.
     */
    @JsonAdapter(OfferIdentity.class)
    public String hy2Params;

    @JsonAdapter(OfferIdentity.class)
    public String tlsParams;

    @JsonAdapter(OfferIdentity.class)
    public String xhttpParams;

    @SerializedName(value = "serviceAccess")
    public ServiceAccessSnapshot serviceAccess;

    public String getA() {
        return this.a;
    }

    public int getCw() {
        return this.cw;
    }

    public String getOip() {
        return this.oip;
    }

    public String getP() {
        return this.p;
    }

    public String getPik() {
        return this.pik;
    }

    public String getPo() {
        return this.po;
    }

    public int getPr() {
        return this.pr;
    }

    public String getPsk() {
        return this.psk;
    }

    public String getPt() {
        return this.pt;
    }

    public String getPx() {
        return this.px;
    }

    public String getRe() {
        return this.re;
    }

    public String getRht() {
        return this.rht;
    }

    public int getRmc() {
        return this.rmc;
    }

    public String getRn() {
        return this.rn;
    }

    public String getRp() {
        return this.rp;
    }

    public String getRpk() {
        return this.rpk;
    }

    public String getRss() {
        return this.rss;
    }

    public int getRui() {
        return this.rui;
    }

    public String getScc() {
        return this.scc;
    }

    public String getScity() {
        return this.scity;
    }

    public String getSd() {
        return this.sd;
    }

    public String getSf() {
        return this.sf;
    }

    public String getSip() {
        return this.sip;
    }

    public String getSn() {
        return this.sn;
    }

    public String getSni() {
        return this.sni;
    }

    public int getSp() {
        return this.sp;
    }

    public String getSpag() {
        return this.spag;
    }

    public String getSpaxh() {
        return this.spaxh;
    }

    public int getSpg() {
        return this.spg;
    }

    public int getSph() {
        return this.sph;
    }

    public int getSpi() {
        return this.spi;
    }

    public int getSpr() {
        return this.spr;
    }

    public int getSpt() {
        return this.spt;
    }

    public int getSpw() {
        return this.spw;
    }

    public int getSpxh() {
        return this.spxh;
    }

    public String getSsid() {
        return this.ssid;
    }

    public String getSt() {
        return this.st;
    }

    public int getVw() {
        return this.vw;
    }

    /**
     * Accepts only the listed names, compared exactly: case and surrounding spaces count, so "vl"
     * or " VL" is rejected. Null, blank and "UNKNOWN" give false before the list is checked.
     */
    private static boolean isSupportedProtocol(String protocol) {
        if (protocol == null || protocol.trim().isEmpty() || "UNKNOWN".equals(protocol)) {
            return false;
        }
        return "L2TP/IKEv1".equals(protocol) ||
                "IKEv1/IKEv2".equals(protocol) ||
                "IK3".equals(protocol) ||
                "IK1".equals(protocol) ||
                "IK2".equals(protocol) ||
                "VL".equals(protocol) ||
                "VL-X".equals(protocol) ||
                "VL-R".equals(protocol) ||
                "VL-H2".equals(protocol) ||
                "SX-H2".equals(protocol);
    }

    /**
     * True when there is somewhere to connect (non-blank sip or sd), a positive port, and a
     * non-blank p or px. For example, blank sip, set sd, sp 443, null p and set px gives true; the
     * same with sp 0 gives false.
     */
    private boolean hasLegacyVlessContract() {
        boolean hasConnect =
                (this.sip != null && !this.sip.trim().isEmpty()) ||
                        (this.sd != null && !this.sd.trim().isEmpty());
        boolean hasSecret =
                (this.p != null && !this.p.trim().isEmpty()) ||
                        (this.px != null && !this.px.trim().isEmpty());
        return hasConnect && this.sp > 0 && hasSecret;
    }

    /**
     * Returns null for an unsupported pt, or for pt "VL" without the contract above; otherwise it
     * returns a new HaloServer. Only "VL" is checked for host, port and secret, so "VL-X" or "IK1"
     * entries pass with empty addresses. Strings and serviceAccess are shared by reference with
     * this object, not copied.
     */
    public HaloServer parseServer() {
        if (!isSupportedProtocol(this.pt)) {
            return null;
        }
        if ("VL".equals(this.pt) && !hasLegacyVlessContract()) {
            return null;
        }
        HaloServer haloServer = new HaloServer();
        haloServer.tlsParams = this.tlsParams;
        haloServer.hy2Params = this.hy2Params;
        haloServer.xhttpParams = this.xhttpParams;
        // Every server built here gets id 1, so the id does not tell servers apart.
        haloServer.id = 1L;
        // nodeUid is set from nuid with null replaced by "".
        haloServer.nodeUid = Objects.toString(this.nuid, "");
        haloServer.serviceAccess = this.serviceAccess;
        haloServer.locationId = this.lid;
        haloServer.serverName = getSn();
        haloServer.serverIp = getSip();
        // A null country becomes "" so the toUpperCase calls below cannot throw.
        String countryCode = getScc();
        if (countryCode == null) {
            countryCode = "";
        }
        // TW and HK, in any letter case, are stored as "CN". Other codes keep their original case,
        // so "us" is looked up as "us".
        if ("TW".equals(countryCode.toUpperCase()) || "HK".equals(countryCode.toUpperCase())) {
            countryCode = "CN";
        }
        // An unknown code yields a null name, which falls back to "US" below while
        // serverCountryCode keeps the code. For a null scc, the result is country "US" with code
        // "".
        String countryName = RegionCodes.countryNames.containsKey(countryCode)
            ? (String) RegionCodes.countryNames.get(countryCode)
            : null;
        if (TextUtils.isEmpty(countryName)) {
            countryName = "US"; // 默认美国
        }
        haloServer.serverCountry = countryName;
        haloServer.serverCountryCode = countryCode; // 只保存国家代码
        haloServer.serverCity = this.scity;
        haloServer.serverDomain = this.sd;
        haloServer.serverCfDomain = this.scfd;
        haloServer.serverType = this.st;
        haloServer.serverPort = this.sp;
        haloServer.serverProtocol = this.pt;
        haloServer.serverPeriodRound = this.pr;
        haloServer.serverOutIp = this.oip;
        // Per-transport ports and paths; ints absent from the JSON arrive as 0 and are copied as
        // 0.
        haloServer.serverPortTls = getSpt();
        haloServer.serverPortIk = getSpi();
        haloServer.serverPortReality = getSpr();
        haloServer.serverPortHy2 = getSph();
        haloServer.serverPortWs = getSpw();
        haloServer.serverPortGrpc = getSpg();
        haloServer.serverPathGrpc = getSpag();

        haloServer.serverPortXhttp = getSpxh();
        haloServer.serverPathXhttp = getSpaxh();

        haloServer.serverFlow = this.sf;
        haloServer.serverSni = this.sni;
        haloServer.raySslSecurity = this.rss;
        haloServer.rayNet = this.rn;
        haloServer.rayEncryption = this.re;
        haloServer.rayHeaderType = this.rht;
        haloServer.rayPath = this.rp;
        haloServer.rayMuxCount = this.rmc;
        haloServer.rayUseIp = this.rui;
        haloServer.rayPubkey = this.rpk;
        haloServer.account = this.a;
        haloServer.password = this.p;
        haloServer.psk = this.psk; // PSK密钥
        haloServer.serverShortId = this.ssid;
        haloServer.passwordXray = getPx();
        haloServer.passwordIk = getPik();
        haloServer.passwordObfs = getPo();
        // Weights are copied as given; cw is 0 unless the JSON or setCw sets it.
        haloServer.connectionsWeight = cw;
        haloServer.vpsWeight = this.vw;
        return haloServer;
    }

    /**
     * Setters only assign and apply none of the checks in parseServer, so a value set here is
     * tested only when parseServer runs.
     */
    public void setA(String a) {
        this.a = a;
    }

    public void setCw(int cw) {
        this.cw = cw;
    }

    public void setOip(String oip) {
        this.oip = oip;
    }

    public void setP(String p) {
        this.p = p;
    }

    public void setPik(String pik) {
        this.pik = pik;
    }

    public void setPo(String po) {
        this.po = po;
    }

    public void setPr(int pr) {
        this.pr = pr;
    }

    public void setPsk(String psk) {
        this.psk = psk;
    }

    public void setPt(String pt) {
        this.pt = pt;
    }

    public void setPx(String px) {
        this.px = px;
    }

    public void setRe(String re) {
        this.re = re;
    }

    public void setRht(String rht) {
        this.rht = rht;
    }

    public void setRmc(int rmc) {
        this.rmc = rmc;
    }

    public void setRn(String rn) {
        this.rn = rn;
    }

    public void setRp(String rp) {
        this.rp = rp;
    }

    public void setRpk(String rpk) {
        this.rpk = rpk;
    }

    public void setRss(String rss) {
        this.rss = rss;
    }

    public void setRui(int rui) {
        this.rui = rui;
    }

    public void setScc(String scc) {
        this.scc = scc;
    }

    public void setScity(String scity) {
        this.scity = scity;
    }

    public void setSd(String sd) {
        this.sd = sd;
    }

    public void setSf(String sf) {
        this.sf = sf;
    }

    public void setSip(String sip) {
        this.sip = sip;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setSni(String sni) {
        this.sni = sni;
    }

    public void setSp(int sp) {
        this.sp = sp;
    }

    public void setSpag(String spag) {
        this.spag = spag;
    }

    public void setSpaxh(String spaxh) {
        this.spaxh = spaxh;
    }

    public void setSpg(int spg) {
        this.spg = spg;
    }

    public void setSph(int sph) {
        this.sph = sph;
    }

    public void setSpi(int spi) {
        this.spi = spi;
    }

    public void setSpr(int spr) {
        this.spr = spr;
    }

    public void setSpt(int spt) {
        this.spt = spt;
    }

    public void setSpw(int spw) {
        this.spw = spw;
    }

    public void setSpxh(int spxh) {
        this.spxh = spxh;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public void setVw(int vw) {
        this.vw = vw;
    }
}
