package com.fenrivel.haloswan.streaming;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

/**
 * The "serviceAccess" object of a server entry: access parameters issued for one node (nodeUid,
 * else serverIp) and valid from notBefore up to expiresAt (epoch seconds, 0 = no bound).
 */
public class ServiceAccessSnapshot implements Serializable {
    private static final long serialVersionUID = 1L;

    public String nodeUid;
    public String serverIp;
    public long notBefore;
    public long expiresAt;
    public Map<String, String> params;

    /**
     * The parameters for this server at epochSec, or an empty map when they were issued for
     * another node or are not valid at that time.
     */
    public Map<String, String> current(String serverIp, String nodeUid, long epochSec) {
        if (params == null || params.isEmpty()) {
            return Collections.emptyMap();
        }
        if (this.nodeUid != null && !this.nodeUid.isEmpty()) {
            if (!this.nodeUid.equals(nodeUid)) {
                return Collections.emptyMap();
            }
        } else if (this.serverIp != null && !this.serverIp.isEmpty() && !this.serverIp.equals(serverIp)) {
            return Collections.emptyMap();
        }
        if (notBefore > 0 && epochSec < notBefore) {
            return Collections.emptyMap();
        }
        if (expiresAt > 0 && epochSec >= expiresAt) {
            return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(params);
    }
}
