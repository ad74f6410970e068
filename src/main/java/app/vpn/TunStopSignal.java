/*
 * Holds the stop state of a native tunnel lifecycle, guarded by a generation counter, and a future
 * that reports when a stop finishes.
 */
package app.vpn;

import app.logging.Logger;

import com.belvetec.ang.service.TunNativeLifecycle;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public final class TunStopSignal {

    public final Object lock = new Object();

    public final Executor executor;

    public TunNativeLifecycle.State state = TunNativeLifecycle.State.IDLE;

    public long generation;

    public boolean stopRequested;

    public boolean stopping;

    public CompletableFuture<TunNativeLifecycle.StopResult> stopResult;

    public TunStopSignal(final Logger logger, final ExecutorService executor) {
        this.executor = executor;
    }

    /**
     * Completes only for the caller's generation, and only while a stop is in progress with no new
     * stop requested; otherwise it leaves state and the future untouched. Example: generation 5,
     * STOPPING, stopping true, stopRequested false, expected 5 gives IDLE and STOPPED.
     */
    public final void completeStopIfCurrent(final long expected) {
        if (this.generation != expected ||
            this.state != TunNativeLifecycle.State.STOPPING ||
            !this.stopping ||
            this.stopRequested) {
            return;
        }

        this.state = TunNativeLifecycle.State.IDLE;
        this.stopResult.complete(TunNativeLifecycle.StopResult.STOPPED);
    }

}
