package app.scheduler;

import el.i_2;

/**
 * Runs a task once, then disposes its worker, even if the task throws.
 */
public final class ScheduledRunnable2 implements vk.b_2, Runnable {
    public final Worker worker;
    public Thread runner;
    public final Runnable task;

    public ScheduledRunnable2(Runnable task, Worker worker) {
        super();
        this.task = task;
        this.worker = worker;
    }

    @Override
    public final void b() {
        if (runner == Thread.currentThread()) {
            Worker w = worker;
            // Called from the running task itself: shut the executor down gracefully.
            if (w instanceof i_2) {
                i_2 s = (i_2) w;
                if (!s.c) {
                    s.c = true;
                    s.b.shutdown();
                }
                return;
            }
        }
        worker.b();
    }

    @Override
    public final boolean d() {
        return worker.d();
    }

    @Override
    public final void run() {
        // Recorded so that b() can tell when it is called from the task's own thread.
        runner = Thread.currentThread();
        try {
            task.run();
        } finally {
            // The worker is disposed before runner is cleared, so this b() call takes the
            // same-thread branch.
            b();
            runner = null;
        }
    }
}
