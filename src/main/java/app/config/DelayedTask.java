package app.config;

import com.google.android.gms.measurement.internal.zzd;
import com.google.android.gms.measurement.internal.zzic;
import com.google.android.gms.measurement.internal.zzmb;

import java.util.Objects;

import app.base2.ExceptionLogger;

import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.logic.k_2;

import app.telemetry.Telemetry;

/**
 * Runs one of three deferred tasks chosen by kind. The type of owner follows the constructor used.
 */
public final class DelayedTask implements Runnable {
    public final int kind;
    public final long time;
    public final Object owner;

    public DelayedTask(zzd delegate, long time) {
        this.kind = 0;
        this.time = time;
        this.owner = Objects.requireNonNull(delegate);
    }

    public DelayedTask(zzmb scheduler, long time) {
        this.kind = 1;
        this.time = time;
        this.owner = Objects.requireNonNull(scheduler);
    }

    /**
     * Unlike the other constructors, this one does not reject a null owner.
     */
    public DelayedTask(VpnStateService vpnStateService, long deadline) {
        this.kind = 2;
        this.owner = vpnStateService;
        this.time = deadline;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> ((zzd) owner).J(time);
            case 1 -> {
                zzmb scheduler = (zzmb) owner;
                zzd delegate = ((zzic) scheduler.b).o;
                zzic.i(delegate);
                delegate.G(time);
                // f is cleared only after G returns, so a throw from G leaves f set.
                scheduler.f = null;
            }
            case 2 -> {
                VpnStateService vpnStateService = (VpnStateService) owner;
                // v is cleared before reporting, so a telemetry failure still leaves it null.
                vpnStateService.v = null;

                // Every Throwable from the telemetry call is caught, so it never propagates out of
                // run.
                try {
                    Telemetry.TELEMETRY.recordTerminalFallback(time);
                }
                catch (Throwable t) {
                    // Remains of a stripped log call
                    k_2 logger = VpnStateService.G;
                    "observability terminal fallback failed type=".concat(t.getClass().getSimpleName());
                    int level = ExceptionLogger.level;
                }
            }
        }
    }
}
