/*
 * Models one VPN server, annotated for Gson and marked Serializable, with its addresses, ports,
 * credentials and connection statistics. A protocol queue works with a cursor: getCurrentProtocol
 * reads the entry at currentProtocolIndex, nextProtocol moves it one step forward without
 * wrapping, and resetProtocolIndex returns it to the start. Service access parameters are computed
 * on each call from the shared snapshot for a given epoch second. copy gives the new instance its
 * own protocol queue while other object references stay shared. Equality and hashing depend only
 * on serverIp.
 */
package com.fenrivel.haloswan.ui.model;

import com.fenrivel.haloswan.streaming.ServiceAccessSnapshot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.json.OfferIdentity;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

/**
 * 服务器信息 - VPN服务器模型类
 */
public class HaloServer implements Serializable {
    /**
     * Changing this value makes Java deserialization reject instances that were serialized with
     * the old value.
     */
    private static final long serialVersionUID = 2L;

    /**
     * Outcome codes ordered by sign: failure is negative, none is zero and success is positive, so
     * a sign check tells them apart.
     */
    public static final int CONNECT_FAIL = -1;
    public static final int CONNECT_NONE = 0;
    public static final int CONNECT_SUCCESS = 1;

    /**
     * Ping result codes, where "none" is zero, the value an unset int field already holds.
     */
    public static final int PING_NONE = 0;
    public static final int PING_FAIL = 1;
    public static final int PING_SUCCESS = 2;

    /**
     * Queue levels, where normal is zero, so an unset queueStatus already counts as normal.
     */
    public static final int QUEUE_NORMAL = 0;
    public static final int QUEUE_HIGH = 1;

    /**
     * Role strings, of which connectRole starts as the default role.
     */
    public static final String CONNECT_ROLE_DEFAULT = "default";
    public static final String CONNECT_ROLE_INCUMBENT = "incumbent";
    public static final String CONNECT_ROLE_CHALLENGER = "challenger";

    // ─── 基础服务器背景信息 ───────────────────────────────────────────────────────

    public long id;
    public String nodeUid;
    /**
     * Pins the JSON key, so renaming the Java field would not change what Gson reads or writes.
     */
    @SerializedName("serviceAccess")
    public ServiceAccessSnapshot serviceAccess;
    public String locationId;
    /**
     * Gson reads and writes these three parameter strings through the OfferIdentity adapter
     * instead of its default string handling.
     */
    @JsonAdapter(OfferIdentity.class)
    public String tlsParams;
    @JsonAdapter(OfferIdentity.class)
    public String hy2Params;
    @JsonAdapter(OfferIdentity.class)
    public String xhttpParams;
    public String serverName;
    public String serverIp;
    public String serverCountry;
    public String serverCountryCode;
    public String serverCity;
    public String serverDomain;
    public String serverCfDomain;
    public String pingSelectedCfIp;
    public String serverProtocol;
    public String serverStatus;
    public String serverType;
    public String serverTag;
    public int serverPort;
    public int serverPortTls;
    public int serverPortIk;
    public int serverPortReality;
    public int serverPortHy2;
    public int serverPortWs;
    public int serverPortGrpc;
    public String serverPathGrpc;
    public int serverPortXhttp;
    public String serverPathXhttp;

    // ─── 连接协议队列状态 ─────────────────────────────────────────────────────────

    public List<String> supportedProtocolQueue; // 支持的连接协议队列
    /**
     * Zero-based cursor into supportedProtocolQueue. nextProtocol advances it, resetProtocolIndex
     * clears it and copy carries it over. Any value outside the queue makes getCurrentProtocol
     * return null.
     */
    public int currentProtocolIndex = 0;        // 当前使用的协议索引，默认0表示队列第一个

    public int ipsecStatus;
    public int serverPeriodRound;
    public String serverOutIp;
    public int serverOutPeriodRound;
    public String serverSni;

    public String serverShortId;

    public String serverFlow;
    public String account;
    public String password;
    public String psk;
    public String passwordIk;
    public String passwordObfs;
    public String passwordXray;

    // ─── Ray 连接配置 ─────────────────────────────────────────────────────────────

    public String rayEncryption;
    public String raySslSecurity;
    public String rayHeaderType;
    public String rayNet;
    public String rayPath;
    public int rayMuxCount;
    public int rayUseIp;
    public String rayPubkey;

    // ─── 加解密字段 ───────────────────────────────────────────────────────────────

    public String decryptPassword;
    public String decryptPsk;
    public String decryptShortId;
    public String decryptPasswordIk;
    public String decryptPasswordXray;
    public String decryptPasswordObfs;

    public int connections;
    public int connectionsMax;
    public int ping;

    // ─── 连接状态字段 ─────────────────────────────────────────────────────────────

    public int connectionsWeight;
    public int vpsWeight;
    public int openFixCache;
    public int pingResult2;
    /**
     * Exposed through getPingDelayTime as well as directly.
     */
    public long pingDelayTime;
    public int connectRecord;
    /**
     * 排队级别，默认 {@link #QUEUE_NORMAL}。
     */
    public int queueStatus;
    /**
     * The class has an implicit no-argument constructor, so Gson keeps this initial value when the
     * key is absent. An explicit JSON null sets the field to null.
     */
    public String connectRole = CONNECT_ROLE_DEFAULT;
    /**
     * Held as text, defaulting to two decimal places, rather than as a number.
     */
    public String pingRatio = "0.00";

    // ─── 连接协议队列操作方法 ──────────────────────────────────────────────────────

    /**
     * 获取当前连接协议
     */
    public String getCurrentProtocol() {
        // Bounds are checked so that a null or empty queue, or an index outside it, yields null
        // instead of throwing. For example, queue [a, b] with index 2 returns null.
        if (supportedProtocolQueue != null && !supportedProtocolQueue.isEmpty() &&
                currentProtocolIndex >= 0 && currentProtocolIndex < supportedProtocolQueue.size()) {
            return supportedProtocolQueue.get(currentProtocolIndex);
        }
        return null;
    }

    public long getPingDelayTime() {
        return pingDelayTime;
    }

    /**
     * Returns the live list, not a copy, so edits change this server's queue and can shift what
     * currentProtocolIndex points at.
     */
    public List<String> getProtocolQueue() {
        return supportedProtocolQueue;
    }

    /** 以当前时间（秒）获取服务访问参数。 */
    public Map<String, String> getServiceAccess() {
        // Milliseconds are floored to whole seconds, so 1700000000999 ms becomes 1700000000.
        return serviceAccessAt(System.currentTimeMillis() / 1000L);
    }

    public Map<String, String> serviceAccessAt(long epochSec) {
        if (serviceAccess == null) {
            // With no snapshot the result is an immutable empty map, so a caller that adds entries
            // gets UnsupportedOperationException.
            return Collections.emptyMap();
        }
        // The lookup is delegated to the snapshot, passing this server's IP and node id along with
        // the requested second.
        return serviceAccess.current(serverIp, nodeUid, epochSec);
    }

    public boolean isVipServer() {
        // Uses an exact, case-sensitive match, so a null type or "VIP" returns false.
        return "vip".equals(serverType);
    }

    /**
     * 获取展示用名称
     */
    public String getShowName() {
        // Null parts print as text, so a null country and a null city give "null - null".
        String shortName = serverCountry + " - " + serverCity;
        // The name is appended only when country and name are both non-null and differ, so a name
        // equal to the country is not repeated.
        if (serverCountry != null && serverName != null && !serverCountry.equals(serverName)) {
            shortName = shortName + "" + serverName + ")";
        }
        return shortName;
    }

    /**
     * 移动到下一个协议
     */
    public boolean nextProtocol() {
        // Without a queue there is nothing to advance to, and the index is left unchanged.
        if (supportedProtocolQueue == null || supportedProtocolQueue.isEmpty()) {
            return false;
        }
        // Advances only while a later entry exists and never wraps. With three protocols the index
        // goes 0, 1, 2; the next call returns false and the index stays at 2 until
        // resetProtocolIndex.
        if (currentProtocolIndex + 1 < supportedProtocolQueue.size()) {
            currentProtocolIndex++;
            return true;
        }
        return false;
    }

    /**
     * 重置协议索引
     */
    public void resetProtocolIndex() {
        // Returns to the first protocol and leaves the queue itself untouched.
        this.currentProtocolIndex = 0;
    }

    // ─── copy ────────────────────────────────────────────────────────────────────

    /**
     * 复制当前服务器信息（协议队列为新列表）
     */
    public HaloServer copy() {
        HaloServer copy = new HaloServer();

        // 基础字段
        copy.id = this.id;
        copy.nodeUid = this.nodeUid;
        // The snapshot reference is shared, so the copy and the original see the same object.
        copy.serviceAccess = this.serviceAccess;
        copy.locationId = this.locationId;
        copy.tlsParams = this.tlsParams;
        copy.hy2Params = this.hy2Params;
        copy.xhttpParams = this.xhttpParams;
        copy.serverName = this.serverName;
        copy.serverIp = this.serverIp;
        copy.serverCountry = this.serverCountry;
        copy.serverCountryCode = this.serverCountryCode;
        copy.serverCity = this.serverCity;
        copy.serverDomain = this.serverDomain;
        copy.serverCfDomain = this.serverCfDomain;
        copy.pingSelectedCfIp = this.pingSelectedCfIp;
        copy.serverProtocol = this.serverProtocol;
        copy.serverStatus = this.serverStatus;
        copy.serverType = this.serverType;
        copy.serverTag = this.serverTag;
        copy.serverPort = this.serverPort;
        copy.serverPortTls = this.serverPortTls;
        copy.serverPortIk = this.serverPortIk;
        copy.serverPortReality = this.serverPortReality;
        copy.serverPortHy2 = this.serverPortHy2;
        copy.serverPortWs = this.serverPortWs;
        copy.serverPortGrpc = this.serverPortGrpc;
        copy.serverPathGrpc = this.serverPathGrpc;
        copy.serverPortXhttp = this.serverPortXhttp;
        copy.serverPathXhttp = this.serverPathXhttp;

        // 连接协议队列
        copy.supportedProtocolQueue = this.supportedProtocolQueue != null ?
                new ArrayList<>(this.supportedProtocolQueue) : null;
        // The cursor is kept, so the copy resumes at the same protocol instead of the first.
        copy.currentProtocolIndex = this.currentProtocolIndex;

        copy.ipsecStatus = this.ipsecStatus;
        copy.serverPeriodRound = this.serverPeriodRound;
        copy.serverOutIp = this.serverOutIp;
        copy.serverOutPeriodRound = this.serverOutPeriodRound;
        copy.serverSni = this.serverSni;

        copy.serverShortId = this.serverShortId;

        copy.serverFlow = this.serverFlow;
        copy.account = this.account;
        copy.password = this.password;
        copy.psk = this.psk;
        copy.passwordIk = this.passwordIk;
        copy.passwordObfs = this.passwordObfs;
        copy.passwordXray = this.passwordXray;

        // Ray 相关字段
        copy.rayEncryption = this.rayEncryption;
        copy.raySslSecurity = this.raySslSecurity;
        copy.rayHeaderType = this.rayHeaderType;
        copy.rayNet = this.rayNet;
        copy.rayPath = this.rayPath;
        copy.rayMuxCount = this.rayMuxCount;
        copy.rayUseIp = this.rayUseIp;
        copy.rayPubkey = this.rayPubkey;

        // 加解密字段
        copy.decryptPassword = this.decryptPassword;
        copy.decryptPsk = this.decryptPsk;
        copy.decryptShortId = this.decryptShortId;
        copy.decryptPasswordIk = this.decryptPasswordIk;
        copy.decryptPasswordXray = this.decryptPasswordXray;
        copy.decryptPasswordObfs = this.decryptPasswordObfs;

        // 连接状态字段
        copy.connections = this.connections;
        copy.connectionsMax = this.connectionsMax;
        copy.ping = this.ping;
        copy.connectionsWeight = this.connectionsWeight;
        copy.vpsWeight = this.vpsWeight;
        copy.openFixCache = this.openFixCache;
        copy.pingResult2 = this.pingResult2;
        copy.pingDelayTime = this.pingDelayTime;
        copy.connectRecord = this.connectRecord;
        copy.queueStatus = this.queueStatus;
        copy.connectRole = this.connectRole;
        copy.pingRatio = this.pingRatio;

        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass rather than instanceof means a subclass instance never equals a plain
        // HaloServer.
        if (o == null || getClass() != o.getClass()) return false;
        HaloServer that = (HaloServer) o;
        // Identity is the server IP alone, so two entries with the same IP are equal even when
        // every other field differs, and two null IPs are equal too.
        return Objects.equals(this.serverIp, that.serverIp);
    }

    @Override
    public int hashCode() {
        // Hashes only serverIp so that it stays consistent with equals; a null IP hashes to 31.
        return Objects.hash(serverIp);
    }

    @Override
    public String toString() {
        // Calls getCurrentProtocol, so the current protocol shows as null when the queue is
        // missing or the index is out of range.
        return "HaloServer{" +
                "id=" + id +
                ", serverName='" + serverName + '\'' +
                ", serverIp='" + serverIp + '\'' +
                ", serverCountry='" + serverCountry + '\'' +
                ", serverCountryCode='" + serverCountryCode + '\'' +
                ", serverCity='" + serverCity + '\'' +
                ", serverDomain='" + serverDomain + '\'' +
                ", serverProtocol='" + serverProtocol + '\'' +
                ", serverStatus='" + serverStatus + '\'' +
                ", serverType='" + serverType + '\'' +
                ", serverTag='" + serverTag + '\'' +
                ", serverPort=" + serverPort +
                ", ipsecStatus=" + ipsecStatus +
                ", account='" + account + '\'' +
                ", serverOutIp='" + serverOutIp + '\'' +
                ", rayEncryption='" + rayEncryption + '\'' +
                ", raySslSecurity='" + raySslSecurity + '\'' +
                ", rayHeaderType='" + rayHeaderType +
                "" + rayNet +
                "" + rayPath +
                "" + rayMuxCount +
                "" + rayUseIp +
                ", rayPubkey='" + rayPubkey + '\'' +
                ", serverPortWs=" + serverPortWs +
                ", serverPortGrpc=" + serverPortGrpc +
                ", serverPortXhttp=" + serverPortXhttp +
                ", serverPathXhttp='" + serverPathXhttp + '\'' +
                ", serverPathGrpc='" + serverPathGrpc + '\'' +
                ", pingSelectedCfIp='" + pingSelectedCfIp + '\'' +
                ", supportedProtocolQueue=" + supportedProtocolQueue +
                ", currentProtocolIndex=" + currentProtocolIndex +
                ", getCurrentProtocol='" + getCurrentProtocol() + '\'' +
                ", decryptShortId='" + decryptShortId + '\'' +
                ", connections=" + connections +
                ", connectionsMax=" + connectionsMax +
                ", ping=" + ping +
                ", connectionsWeight=" + connectionsWeight +
                ", vpsWeight=" + vpsWeight +
                ", pingResult2=" + pingResult2 +
                ", connectRecord=" + connectRecord +
                ", queueStatus=" + queueStatus +
                ", connectRole='" + connectRole + '\'' +
                ", pingRatio='" + pingRatio + '\'' +
                "}";
    }
}
