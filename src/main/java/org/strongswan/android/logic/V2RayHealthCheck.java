package org.strongswan.android.logic;

import com.fenrivel.haloswan.vpn.VpnFlowState;
import com.belvetec.ang.service.V2RayVpnService;

import org.strongswan.android.logic.VpnStateService.BackendType;

/**
 * Fails the current V2Ray connection as an unhealthy native TUN. It acts only when the watched
 * session is the current session, the flow is CONNECTING and the backend is V2RAY.
 */
public final class V2RayHealthCheck implements Runnable {
    public final VpnStateService service;

    public V2RayHealthCheck(VpnStateService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        if (this.service.watchedSession != this.service.sessionId
                || this.service.flowState != VpnFlowState.CONNECTING
                || this.service.backendType != BackendType.V2RAY) {
            return;
        }

        // Resetting watchedSession first makes this check fire only once per watch, and stops
        // V2RayConnectTimeout from skipping this session.
        this.service.watchedSession = -1L;
        CurrentConnectionHolder currentConnection = VpnStateService.currentConnection;
        V2RayVpnService.b(this.service.sessionId);
        // failConnection receives code 32, the current server and the reason
        // "tun_native_unhealthy".
        this.service.failConnection(32, this.service.currentServer, "tun_native_unhealthy");
    }
}
