/*
 * Static executors and limits, set up once when the class loads.
 */
package app.acquisition2;

import app.media.bundle.NamedThreadFactory;
import app.vpn.DaemonThreadFactory;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ReferrerExecutors {
    public static final ThreadPoolExecutor cleanupExecutor;
    public static final Semaphore limiter;
    public static final ScheduledThreadPoolExecutor scheduler;
    public static final ReferenceHolder sharedRef;
    public static final ThreadPoolExecutor readExecutor;

    static {
        sharedRef = new ReferenceHolder(1);
        // One thread plus a queue of one under AbortPolicy: a third submission while one task runs
        // and one waits throws RejectedExecutionException.
        readExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(1), new NamedThreadFactory("InstallReferrerRead", true), new ThreadPoolExecutor.AbortPolicy());
        cleanupExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(1), new NamedThreadFactory("InstallReferrerCleanup", true), new ThreadPoolExecutor.AbortPolicy());
        ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1, new DaemonThreadFactory(5));
        // Cancelled scheduled tasks are removed from the queue at once instead of staying until
        // their delay ends.
        scheduledThreadPoolExecutor.setRemoveOnCancelPolicy(true);
        scheduler = scheduledThreadPoolExecutor;
        // Allows at most five permit holders at a time.
        limiter = new Semaphore(5);
    }
}
