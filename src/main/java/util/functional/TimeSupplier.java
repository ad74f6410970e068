package util.functional;

import android.os.SystemClock;

import clock.ServerClock;

import java.util.function.LongSupplier;

import app.auth.AuthManager;

/**
 * LongSupplier that dispatches on {@code kind}: 0 reads the current server time from a
 * {@link ServerRouteFetcher}'s clock, anything else asks an {@link AuthManager} for its current generation.
 */
public final class TimeSupplier implements LongSupplier {
    public final int kind;
    public final Object target;

    public TimeSupplier(Object target, int kind) { this.kind = kind; this.target = target; }

    @Override
    public final long getAsLong() {
        switch (kind) {
            case 0: {
                // synced server time plus the time elapsed since the sync
                ServerClock clock = ((ServerRouteFetcher) target).getClock();
                long nowMs = SystemClock.elapsedRealtime();
                long snap = clock.serverTime;
                // Needs a completed sync (serverTime above zero) and the elapsed clock at or past
                // the sync point. With serverTime 1000, syncElapsed 200 and now 450, the result is
                // 1250.
                if (snap > 0L && nowMs >= clock.syncElapsed) return snap + (nowMs - clock.syncElapsed);
                // Throws instead of returning a number, so a missing sync can't pass for a real
                // time.
                throw new IllegalStateException("Server clock unavailable");
            }
            default: return ((AuthManager) target).currentGeneration();
        }
    }
}
