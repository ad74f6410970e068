/*
 * Polling check that reposts itself on the service handler every 2.5 s while the flow is
 * CONNECTING or DISCONNECTING, counting its runs in the shared attemptCount. While connecting, it
 * promotes the flow to CONNECTED once the core reports CONNECTED, may restart a stalled V2Ray
 * core, and declares an UNREACHABLE failure on the tenth run. While disconnecting, it publishes
 * DISABLED once the core and the foreground service have both stopped, or forces DISABLED on the
 * tenth run. Every path that publishes a final state returns without reposting, which ends the
 * loop.
 */
package org.strongswan.android.logic;

import android.content.Context;

import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.vpn.VpnFlowState;
import com.fenrivel.haloswan.vpn.observability.VpnConnectionObservability;

import org.strongswan.android.logic.VpnStateService.BackendType;
import org.strongswan.android.logic.VpnStateService.ErrorState;
import org.strongswan.android.logic.VpnStateService.State;
import app.telemetry.Telemetry;

public final class ConnectionWatchdog implements Runnable {

    public final VpnStateService service;

    public ConnectionWatchdog(VpnStateService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        VpnFlowState fs = this.service.flowState;
        Context ctx = SwanApplication.appContext;
        // In any other flow state it returns without reposting, so the watchdog loop stops here.
        if (fs != VpnFlowState.CONNECTING && fs != VpnFlowState.DISCONNECTING) {
            return;
        }

        // This method never resets the counter, so the thresholds below count every run since
        // other code last set it.
        this.service.attemptCount += 1;

        if (fs == VpnFlowState.CONNECTING) {
            State core = this.service.currentState;
            // The core already reached CONNECTED, so the state is republished with NO_ERROR to
            // bring the flow up to date, and the watchdog stops.
            if (core == State.CONNECTED) {
                CurrentConnectionHolder currentConnection = VpnStateService.currentConnection;
                // A backend of NONE falls back to V2RAY so updateState always receives a concrete
                // backend; the same rule is repeated in the branches below.
                BackendType type = this.service.backendType != BackendType.NONE
                        ? this.service.backendType
                        : BackendType.V2RAY;
                this.service.updateState(type, State.CONNECTED, ErrorState.NO_ERROR, this.service.currentServer, null);
                return;
            }
            // A restart happens only while the core process is alive, the core is still CONNECTING
            // and retries remain under maxRetries. The method does not return afterwards, so the
            // same run can still reach the timeout check.
            if (this.service.backendType == BackendType.V2RAY
                    && VpnStateService.coreAlive.get()
                    && this.service.currentState == State.CONNECTING
                    && VpnStateService.retryCount.get() < this.service.maxRetries) {
                this.service.restartV2Ray();
            }
            // With 2500 ms between runs, the tenth run comes about 9 × 2.5 = 22.5 s after the
            // first. The strongSwan timeout and the V2Ray health check are cancelled first so
            // neither can report a second failure for this attempt.
            if (this.service.attemptCount >= 10) {
                CurrentConnectionHolder currentConnection = VpnStateService.currentConnection;
                Telemetry.TELEMETRY.onConnectTimeout(this.service.sessionId, this.service.currentServer);
                this.service.handler.removeCallbacks(this.service.strongSwanConnectTimeout);
                this.service.handler.removeCallbacks(this.service.v2RayHealthCheck);
                this.service.stopBackend(false);
                BackendType type =
                        this.service.backendType != BackendType.NONE
                                ? this.service.backendType
                                : BackendType.V2RAY;
                this.service.updateState(
                        type,
                        State.DISABLED,
                        ErrorState.UNREACHABLE,
                        this.service.currentServer,
                        null);
                this.service.onConnectFailed(this.service.sessionId);
                return;
            }
        } else if (fs == VpnFlowState.DISCONNECTING) {
            // Clean teardown needs the core stopped, the foreground service inactive and at least
            // two runs, so a disconnect gets one full 2.5 s interval before it is declared
            // finished.
            if ((!VpnStateService.coreAlive.get()
                    && !VpnStateService.foregroundActive.get()
                    && this.service.attemptCount >= 2)) {
                Telemetry.TELEMETRY.onTeardownCompleted(this.service.sessionId, "core_stopped");
                BackendType type =
                        this.service.backendType != BackendType.NONE
                                ? this.service.backendType
                                : BackendType.V2RAY;
                this.service.updateState(type, State.DISABLED, ErrorState.NO_ERROR, this.service.currentServer, null);
                return;
            }
            // Teardown did not finish by the tenth run. The stuck stage is reported as
            // "strongswan" for that backend and "libxray" otherwise, and DISABLED is still forced
            // with NO_ERROR so the flow cannot stay in DISCONNECTING.
            if (this.service.attemptCount >= 10) {
                VpnConnectionObservability observability = Telemetry.TELEMETRY;
                long sessionId = this.service.sessionId;
                String stage = this.service.backendType == BackendType.STRONGSWAN ? "strongswan" : "libxray";
                observability.reportTeardownStuck(
                        "stop_broadcast", stage, sessionId, this.service.attemptCount);
                observability.onTeardownCompleted(this.service.sessionId, "unknown");
                BackendType type =
                        this.service.backendType != BackendType.NONE
                                ? this.service.backendType
                                : BackendType.V2RAY;
                this.service.updateState(type, State.DISABLED, ErrorState.NO_ERROR, this.service.currentServer, null);
                return;
            }
        }

        // Only the returning paths above end the loop; every other run schedules the next one.
        this.service.handler.postDelayed(this.service.connectionWatchdog, 2500L);
    }
}
