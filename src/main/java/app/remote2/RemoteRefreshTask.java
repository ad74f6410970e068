/*
 * Starts a full remote config refresh for one gate by building a RemoteConfigManager with the
 * application instance, a GateCompletion for gateId and the timeout, then calling
 * requestAllRemotes. If building or starting throws a RuntimeException, it records the phase and
 * drains the gate's pending entries with false, so waiters still get an answer.
 */
package app.remote2;

import com.fenrivel.haloswan.SwanApplication;

import app.gate.GateCompletion;

import app.callbacks.VpnAnalytics;

public final class RemoteRefreshTask implements Runnable {
    public final long gateId;
    public final long timeoutMs;

    public RemoteRefreshTask(long gateId, long timeoutMs) {
        this.gateId = gateId;
        this.timeoutMs = timeoutMs;
    }

    @Override public final void run() {
        long gateId = this.gateId;
        long timeoutMs = this.timeoutMs;
        VpnAnalytics.setRemotePhase("remote_gate_available");
        try {
            new RemoteConfigManager(SwanApplication.getInstance(), new GateCompletion(gateId), timeoutMs).requestAllRemotes();
        } catch (RuntimeException e) {
            VpnAnalytics.setRemotePhase("remote_start_exception");
            VpnAnalytics.logCrashlyticsMessage("remote_start_exception type=" + e.getClass().getSimpleName());
            RemoteConfigManager.drainPending(gateId, false);
            "start remote refresh failed: ".concat(e.getClass().getSimpleName());
        }
    }
}
