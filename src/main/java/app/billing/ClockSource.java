/*
 * Supplies a long selected by id. Ids 0 and 1 return the auth manager's current generation, 2
 * returns wall-clock milliseconds, and any other id returns milliseconds since boot from
 * elapsedRealtime.
 */
package app.billing;

import android.os.SystemClock;

import app.auth.AuthManager;

import java.util.function.LongSupplier;

public final class ClockSource implements LongSupplier
{
    public final int id;

    public ClockSource(final int id) {
        this.id = id;
    }

    @Override
    public final long getAsLong() {
        switch (this.id) {
            case 0:
            case 1:
                return AuthManager.getInstance().currentGeneration();
            case 2:
                return System.currentTimeMillis();
            default:
                return SystemClock.elapsedRealtime();
        }
    }
}
