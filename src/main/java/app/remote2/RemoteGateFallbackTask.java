package app.remote2;

import app.callbacks.VpnAnalytics;

public final class RemoteGateFallbackTask implements Runnable {
    public final int mode;
    public final long gateId;

    public RemoteGateFallbackTask(long gateId, int mode) {
        this.mode = mode;
        this.gateId = gateId;
    }

    @Override public final void run() {
        long g = gateId;
        // Mode 0 marks the gate unavailable and drains its pending entries with false. (The other
        // mode, an InMobi call, stands in leftout/app/remote2/RemoteGateFallbackTask.java.)
        switch (mode) {
            case 0: {
                VpnAnalytics.setRemotePhase("remote_gate_unavailable");
                RemoteConfigManager.drainPending(g, false);
                break;
            }
        }
    }
}
