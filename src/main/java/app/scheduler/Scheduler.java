/*
 * Runs a Runnable once on a fresh Worker. scheduleDirect creates the worker, wraps the task with
 * it in a ScheduledRunnable2, schedules that wrapper and returns it as the Disposable handle.
 */
package app.scheduler;

import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.Disposable;
import io.reactivex.internal.functions.ObjectHelper;

public abstract class Scheduler {
    abstract public Worker createWorker();

    static {
        Boolean.getBoolean("rx2.scheduler.use-nanotime");
        TimeUnit.MINUTES.toNanos(Long.getLong("rx2.scheduler.drift-tolerance", 15L));
    }

    public Disposable scheduleNow(Runnable runnable) {
        TimeUnit unit = TimeUnit.NANOSECONDS;
        return scheduleDirect(runnable);

    }

    public Disposable scheduleDirect(Runnable runnable) {
        final TimeUnit unit = TimeUnit.NANOSECONDS;
        final Worker w = createWorker();

        // A null runnable throws before anything is scheduled, but only after createWorker has
        // already run.
        ObjectHelper.requireNonNull(runnable, "run is null");

        ScheduledRunnable2 task = new ScheduledRunnable2(runnable, w);

        w.schedule(task, unit);

        return task;
    }
}
