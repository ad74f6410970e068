/*
 * Runs background work on one daemon-factory thread with at most eight queued tasks; each runnable
 * is wrapped before submission, and any scheduling failure, such as a full queue, is swallowed.
 */
package app.billing;

import app.callbacks.RunnableWrapper;
import app.vpn.DaemonThreadFactory;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BackgroundExecutor {
    public static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(8), new DaemonThreadFactory(3));

    static {
        new ThreadLocal<>();
    }

    public static void execute(Runnable runnable) {
        try {
            EXECUTOR.execute(new RunnableWrapper(2, runnable));
        } catch (Throwable th) {
            // tasks that cannot be scheduled are dropped
        }
    }
}
