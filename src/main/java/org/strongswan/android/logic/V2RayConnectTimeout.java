package org.strongswan.android.logic;

import android.os.SystemClock;

import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.vpn.VpnFlowState;

import org.strongswan.android.logic.VpnStateService.BackendType;
import org.strongswan.android.logic.VpnStateService.ErrorState;
import org.strongswan.android.logic.VpnStateService.State;
import app.telemetry.Telemetry;

/**
 * Delayed check that fails a V2Ray connection attempt whose probe deadline has passed. It does
 * nothing unless the flow and core are CONNECTING on the V2RAY backend and the session is not
 * being watched by V2RayHealthCheck. Under the service lock it reads the probe timing for the
 * session, returns while the deadline in timing.third is still ahead, and cancels the probe
 * otherwise. It then reports the timeout, cancels pendingTimeout, stops the backend, publishes
 * DISABLED with UNREACHABLE and reports the failure.
 */
public final class V2RayConnectTimeout implements Runnable {

    public final VpnStateService service;

    public V2RayConnectTimeout(VpnStateService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        if (this.service.flowState != VpnFlowState.CONNECTING
                || this.service.watchedSession == this.service.sessionId
                || this.service.backendType != BackendType.V2RAY
                || this.service.currentState != State.CONNECTING) {
            return;
        }

        synchronized (this.service.lock) {
            // If no timing is available, or the deadline is still ahead (for example third = now +
            // 3000 ms), the check returns without failing anything and without rescheduling
            // itself.
            if (!this.service.probe.readTiming(this.service.timing, this.service.sessionId)
                    || this.service.timing.third > SystemClock.elapsedRealtime()) {
                return;
            }
            // The probe is cancelled inside the same locked block as the timing read, so no other
            // code holding the lock can change the probe in between.
            this.service.cancelProbe();
        }

        CurrentConnectionHolder currentConnection = VpnStateService.currentConnection;
        // The session id and server are captured before stopBackend, so telemetry, the DISABLED
        // update and onConnectFailed all refer to the same attempt.
        long sessionId = this.service.sessionId;
        HaloServer server =
                this.service.currentServer != null ? this.service.currentServer.copy() : null;
        Telemetry.TELEMETRY.onConnectTimeout(sessionId, server);
        // The queued pendingTimeout is removed from the handler and cleared so it cannot run after
        // this failure has been published.
        if (this.service.pendingTimeout != null) {
            this.service.handler.removeCallbacks(this.service.pendingTimeout);
            this.service.pendingTimeout = null;
        }
        this.service.stopBackend(false);
        this.service.updateState(
                BackendType.V2RAY,
                State.DISABLED,
                ErrorState.UNREACHABLE,
                server,
                null);
        this.service.onConnectFailed(sessionId);
    }
}
