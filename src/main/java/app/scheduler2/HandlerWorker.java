/*
 * An RxJava Worker that posts tasks to one Android Handler and can cancel everything it posted at
 * once. Each scheduled message is tagged with the worker, which lets dispose remove all of them by
 * token. The disposed flag makes later schedule calls no-ops.
 */
package app.scheduler2;

import android.os.Handler;
import android.os.Message;

import io.reactivex.Scheduler.Worker;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.EmptyDisposable;

import java.util.concurrent.TimeUnit;

public final class HandlerWorker extends Worker {
    public final Handler handler;
    /**
     * Volatile because dispose and schedule may run on different threads.
     */
    public volatile boolean disposed;

    public HandlerWorker(Handler handler) {
        this.handler = handler;
    }

    @Override
    public final Disposable schedule(Runnable run, long delay, TimeUnit unit) {
        if (run == null) {
            throw new NullPointerException("run == null");
        } else if (unit == null) {
            throw new NullPointerException("unit == null");
        } else if (disposed) {
            return EmptyDisposable.INSTANCE;
        } else {
            ScheduledRunnable2 scheduled = new ScheduledRunnable2(handler, run);
            Message message = Message.obtain(handler, scheduled);
            // Tags the message so dispose() can remove everything this worker posted.
            message.obj = this;
            handler.sendMessageDelayed(message, unit.toMillis(delay));
            // Checked again after posting, because dispose may have run on another thread between
            // the first check and the send. Without this check, a task posted in that window would
            // still run.
            if (disposed) {
                handler.removeCallbacks(scheduled);
                return EmptyDisposable.INSTANCE;
            }
            return scheduled;
        }
    }

    @Override
    public final void dispose() {
        disposed = true;
        // Removes every pending message whose obj is this worker, which is why each scheduled
        // message is tagged with it.
        handler.removeCallbacksAndMessages(this);
    }

    @Override
    public final boolean isDisposed() {
        return disposed;
    }
}
