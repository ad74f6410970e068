/*
 * Disposable base for objects that schedule Runnables with a time unit; scheduleNow passes
 * NANOSECONDS and drops the returned Disposable.
 */
package app.scheduler;

import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.Disposable;

public abstract class Worker implements Disposable {
    public abstract Disposable schedule(Runnable runnable, TimeUnit unit);

    public void scheduleNow(Runnable r) {
        schedule(r, TimeUnit.NANOSECONDS);
    }
}
