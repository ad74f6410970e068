package app.base;

import android.os.Handler;

/**
 * A runnable posted on a handler with a delay; cancel takes it off the handler if it has not run.
 * Kind 18 is the acquisition controller's timeout and retry timers.
 */
public final class ScheduledTask {
    public final int kind;
    public final Handler handler;
    public final Runnable task;

    public ScheduledTask(int kind, Handler handler, Runnable task) {
        this.kind = kind;
        this.handler = handler;
        this.task = task;
    }

    public void cancel() {
        this.handler.removeCallbacks(this.task);
    }
}
