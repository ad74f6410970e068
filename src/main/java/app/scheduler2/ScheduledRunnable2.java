/*
 * A Runnable that is also a Disposable, run as a Handler message callback by the schedulers here.
 * dispose removes its pending callback from the Handler, and errors thrown by the task are routed
 * to RxJavaPlugins.onError rather than escaping onto the Handler thread.
 */
package app.scheduler2;

import android.os.Handler;

import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;

public final class ScheduledRunnable2 implements Runnable, Disposable {
    public final Handler handler;
    public final Runnable runnable;
    public volatile boolean disposed;

    public ScheduledRunnable2(Handler handler, Runnable runnable) {
        this.handler = handler;
        this.runnable = runnable;
    }

    @Override
    public final void dispose() {
        // Removing the callback stops a task that has not started yet, but it cannot interrupt one
        // that is already running.
        handler.removeCallbacks(this);
        disposed = true;
    }

    @Override
    public final boolean isDisposed() {
        return this.disposed;
    }

    @Override
    public final void run() {
        try {
            runnable.run();
        } catch (Throwable t) {
            RxJavaPlugins.onError(t);
        }
    }
}
