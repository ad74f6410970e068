package app.scheduler;

import io.reactivex.disposables.Disposable;
import io.reactivex.internal.schedulers.NewThreadWorker;

/**
 * Runs a task once, then disposes its worker, even if the task throws.
 */
public final class ScheduledRunnable2 implements Disposable, Runnable {
    public final Worker worker;
    public Thread runner;
    public final Runnable task;

    public ScheduledRunnable2(Runnable task, Worker worker) {
        super();
        this.task = task;
        this.worker = worker;
    }

    @Override
    public final void dispose() {
        if (runner == Thread.currentThread()) {
            Object w = worker;
            // Called from the running task itself: shut the executor down gracefully.
            if (w instanceof NewThreadWorker) {
                ((NewThreadWorker) w).shutdown();
                return;
            }
        }
        worker.dispose();
    }

    @Override
    public final boolean isDisposed() {
        return worker.isDisposed();
    }

    @Override
    public final void run() {
        // Recorded so that dispose() can tell when it is called from the task's own thread.
        runner = Thread.currentThread();
        try {
            task.run();
        } finally {
            // The worker is disposed before runner is cleared, so this dispose() call takes the
            // same-thread branch.
            dispose();
            runner = null;
        }
    }
}
