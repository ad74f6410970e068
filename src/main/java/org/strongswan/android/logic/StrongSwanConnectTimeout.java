/*
 * Delayed check that fails a strongSwan connection attempt that is still pending. It acts only
 * while the flow is CONNECTING, the backend is STRONGSWAN and the core is still CONNECTING; any
 * other combination means the attempt has already ended or changed backend, so it returns.
 * Otherwise it reports the timeout, stops the backend, publishes DISABLED with UNREACHABLE and
 * reports the failure for the current session.
 */
package org.strongswan.android.logic;

import com.fenrivel.haloswan.vpn.VpnFlowState;

import org.strongswan.android.logic.VpnStateService.BackendType;
import org.strongswan.android.logic.VpnStateService.ErrorState;
import org.strongswan.android.logic.VpnStateService.State;
import app.telemetry.Telemetry;

public final class StrongSwanConnectTimeout implements Runnable {

    public final VpnStateService service;

    public StrongSwanConnectTimeout(VpnStateService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        if (this.service.flowState != VpnFlowState.CONNECTING
                || this.service.backendType != BackendType.STRONGSWAN
                || this.service.currentState != State.CONNECTING) {
            return;
        }
        CurrentConnectionHolder currentConnection = VpnStateService.currentConnection;
        Telemetry.TELEMETRY.onConnectTimeout(this.service.sessionId, this.service.currentServer);
        // Passing false to stopBackend matches the other timeout paths. The backend stops before
        // DISABLED is published, and onConnectFailed runs last with the same session id that was
        // sent to telemetry.
        this.service.stopBackend(false);
        this.service.updateState(
                BackendType.STRONGSWAN,
                State.DISABLED,
                ErrorState.UNREACHABLE,
                this.service.currentServer,
                null);
        this.service.onConnectFailed(this.service.sessionId);
    }
}
