/*
 * Starts at STOPPING and accepts only the first terminal VpnCoreStopTask result. complete then
 * opens the single-count latch and hands that result to each queued Consumer.
 */
package app.core;

import android.app.Service;

import com.belvetec.ang.handler.VpnCoreStopTask;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

/**
 * Holds a one-shot stop result with a latch and callbacks. (The no-argument animator role stands in
 * leftout/app/core/StopFuture.java.)
 */
public final class StopFuture {
    public final CountDownLatch latch;
    public final ArrayList callbacks;
    public VpnCoreStopTask.Result result;
    public Object owner;
    public long connectionId;
    public boolean allowMissingProcess;

    /**
     * The latch has a count of 1, so a single countDown opens it fully; owner holds the service.
     */
    public StopFuture(long connectionId, Service service, boolean allowMissingProcess) {
        latch = new CountDownLatch(1);
        callbacks = new ArrayList();
        result = VpnCoreStopTask.Result.STOPPING;
        this.connectionId = connectionId;
        owner = service;
        this.allowMissingProcess = allowMissingProcess;
    }

    public void complete(VpnCoreStopTask.Result result) {
        // Passing STOPPING throws IllegalArgumentException, because it would leave the future
        // running.
        if (result == VpnCoreStopTask.Result.STOPPING) throw new IllegalArgumentException("Not a terminal result");
        ArrayList pending;
        synchronized (this) {
            // Only the first terminal result is stored, and later calls with the same or a
            // different result return without effect.
            if (this.result != VpnCoreStopTask.Result.STOPPING) {
                return;
            }
            this.result = result;
            ArrayList list = this.callbacks;
            // Callbacks are copied and the list is cleared under the lock, so a later complete
            // call cannot run them again.
            pending = new ArrayList(list);
            list.clear();
        }
        // Waiters and callbacks are released outside the lock.
        this.latch.countDown();
        int size = pending.size();
        for (int i = 0; i < size; i++) {
            // A Throwable from one callback is swallowed so the remaining callbacks still run.
            try {
                ((Consumer) pending.get(i)).accept(result);
            } catch (Throwable e) {
            }
        }
    }

    /** True until a terminal result is set. */
    public synchronized boolean isRunning() {
        return this.result == VpnCoreStopTask.Result.STOPPING;
    }
}
