/*
 * Holds the session-to-server binding for the active connection and clears it only when both the
 * session id and the server match. Servers count as the same when their addresses match, with a
 * non-empty domain taking precedence over the IP, and when their current protocols are equal and
 * non-empty.
 */
package org.strongswan.android.logic;

import com.fenrivel.haloswan.ui.model.HaloServer;

import java.util.Objects;

/**
 * 记录某一 sessionId 绑定的服务器。
 */
public final class CurrentConnectionHolder {

    public SessionBinding current;

    /**
     * For example, a server with an empty domain is compared by serverIp. A null or empty address
     * or protocol on x gives false even when y holds the same value, so two servers without a
     * protocol never match.
     */
    public static boolean isSameServer(HaloServer x, HaloServer y) {
        if (x == null || y == null) {
            return false;
        }
        String addrX = x.serverDomain != null && !x.serverDomain.isEmpty()
                ? x.serverDomain
                : x.serverIp;
        String addrY = y.serverDomain != null && !y.serverDomain.isEmpty()
                ? y.serverDomain
                : y.serverIp;
        if (addrX == null || addrX.isEmpty() || !Objects.equals(addrX, addrY)) {
            return false;
        }
        String protoX = x.getCurrentProtocol();
        return protoX != null
                && !protoX.isEmpty()
                && Objects.equals(x.getCurrentProtocol(), y.getCurrentProtocol());
    }

    /**
     * The check and the clear run under the holder's monitor, so a newer binding from another
     * session or server is left in place.
     */
    public final synchronized void clearIfSame(long sessionId, HaloServer server) {
        if (current != null
                && current.sessionId == sessionId
                && isSameServer(current.server, server)) {
            current = null;
        }
    }
}
