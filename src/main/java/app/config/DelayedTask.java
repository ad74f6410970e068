package app.config;

import app.logging.Logger;

import org.strongswan.android.logic.VpnStateService;

import app.telemetry.Telemetry;

/**
 * Runs one of three deferred tasks chosen by kind. The type of owner follows the constructor used.
 * (Kinds 0 and 1, Play services measurement tasks, stand in leftout/app/config/DelayedTask.java.)
 */
public final class DelayedTask implements Runnable {
    public final int kind;
    public final long time;
    public final Object owner;

    /**
     * Unlike the other constructors, this one does not reject a null owner.
     */
    public DelayedTask(VpnStateService vpnStateService, long cycleId) {
        this.kind = 2;
        this.owner = vpnStateService;
        this.time = cycleId;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2 -> {
                VpnStateService vpnStateService = (VpnStateService) owner;
                // pendingTimeout is cleared before reporting, so a telemetry failure still leaves it null.
                vpnStateService.pendingTimeout = null;

                // Every Throwable from the telemetry call is caught, so it never propagates out of
                // run.
                try {
                    Telemetry.TELEMETRY.exhaustIfStuck(time);
                }
                catch (Throwable t) {
                    // Remains of a stripped log call
                    Logger logger = VpnStateService.G;
                    "observability terminal fallback failed type=".concat(t.getClass().getSimpleName());
                }
            }
        }
    }
}
