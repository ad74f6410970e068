package app.remote2;

import com.inmobi.media.Fm;

import app.callbacks.VpnAnalytics;
import app.base2.ExceptionLogger;

public final class RemoteGateFallbackTask implements Runnable {
    public final int mode;
    public final long gateId;

    public RemoteGateFallbackTask(long gateId, int mode) {
        this.mode = mode;
        this.gateId = gateId;
    }

    @Override public final void run() {
        long g = gateId;
        // Mode 0 marks the gate unavailable and drains its pending entries with false. Any other
        // mode only passes the gate id to Fm.a.
        switch (mode) {
            case 0: {
                VpnAnalytics.setRemotePhase("remote_gate_unavailable");
                RemoteConfigManager.drainPending(g, false);
                int level = ExceptionLogger.level;
                break;
            }
            default:
                Fm.a(g);
                break;
        }
    }
}
