package app.scheduler;

import java.util.concurrent.TimeUnit;

public abstract class Worker implements vk.b_2 {
    public abstract vk.b_2 schedule(Runnable runnable, TimeUnit unit);

    /**
     * Uses NANOSECONDS as the unit and discards the returned handle.
     */
    public void scheduleNow(Runnable r) {
        schedule(r, TimeUnit.NANOSECONDS);
    }
}
