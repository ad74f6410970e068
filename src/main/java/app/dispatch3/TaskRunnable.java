/*
 * Holds one worker and a type tag so that run() can call one of four static methods on that
 * worker: tags 0, 1 and 2 each pick a fixed call, and any other tag, negative included, takes the
 * default call.
 */
package app.dispatch3;

import com.vungle.ads.internal.AnalyticsClient;
import com.vungle.ads.internal.executor.j_2;

public final class TaskRunnable implements Runnable {
    public final int typeTag;
    public final j_2 worker;

    public TaskRunnable(j_2 executorWorker, int code) {
        this.typeTag = code;
        this.worker = executorWorker;
    }

    @Override
    public final void run() {
        switch (this.typeTag) {
            case 0:
                AnalyticsClient.a(this.worker);
                return;
            case 1:
                j_2.c(this.worker);
                return;
            case 2:
                j_2.a(this.worker);
                return;
            default:
                j_2.b(this.worker);
                return;
        }
    }
}
