/*
 * An RxJava Scheduler that runs tasks by posting them as messages to the given Android Handler, so
 * the work executes on that Handler's thread. scheduleDirect wraps each task in a
 * ScheduledRunnable2, and createWorker gives the same Handler to a HandlerWorker for grouped,
 * cancellable scheduling.
 */
package app.scheduler2;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.TimeUnit;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;

public final class HandlerScheduler extends Scheduler {
    public final Handler handler;

    public HandlerScheduler(Handler handler) {
       this.handler = handler;
    }

    @Override
    public final Disposable scheduleDirect(Runnable run, long delay, TimeUnit unit) {
        if (run == null) {
            throw new NullPointerException("run == null");
        } else if (unit == null) {
            throw new NullPointerException("unit == null");
        } else {
            ScheduledRunnable2 scheduled = new ScheduledRunnable2(handler, run);
            // The wrapper becomes the message's callback, so the Handler runs it after the delay
            // converted to milliseconds. Disposing the returned object removes the pending
            // callback.
            handler.sendMessageDelayed(Message.obtain(handler, scheduled), unit.toMillis(delay));
            return scheduled;
        }
    }

    @Override
    public final Worker createWorker() {
        return new HandlerWorker(handler);
    }
}
