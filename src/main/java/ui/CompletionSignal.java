package ui;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import app.dispatch5.TaskDispatcher;

/**
 * Holds listeners until complete is called; listeners added after success or failure are
 * dispatched on the background executor instead. (runOnce, which nothing in the app calls and
 * whose task SwitchRunnable 19 posts DispatchTask kinds 27 and 28 that exist nowhere, stands in
 * leftout/ui/CompletionSignal.java.)
 */
public final class CompletionSignal {

    public boolean started;
    public volatile boolean done;
    public volatile Throwable failure;
    public final Executor mainExecutor;
    public final Executor backgroundExecutor;
    public final ArrayList listeners = new ArrayList();

    public CompletionSignal(Executor mainExecutor, Executor backgroundExecutor) {
        this.mainExecutor = mainExecutor;
        this.backgroundExecutor = backgroundExecutor;
    }

    public final void complete(Throwable failure){
        ArrayList snapshot;
        synchronized(this){
            this.failure = failure;
            // A failure leaves done false; addListener treats a non-null failure as finished too.
            this.done = failure == null;
            // Listeners are copied and cleared under the lock, then run on the calling thread
            // after it is released.
            snapshot = new ArrayList(this.listeners);
            this.listeners.clear();
        }

        int size = snapshot.size();
        for(int index = 0; index < size; ++index){
            Registration registration = (Registration) snapshot.get(index);
            if(!registration.cancelled){
                registration.action.run();
            }
        }
    }

    public final Registration addListener(Runnable callback){
        Registration registration = new Registration(this, callback);
        synchronized(this){
            if(!this.done) {
                Throwable currentFailure = this.failure;
                if (currentFailure == null) {
                    this.listeners.add(registration);
                    return registration;
                }
            }

            // Already finished: the callback runs right away on the background executor.
            this.backgroundExecutor.execute(new TaskDispatcher(registration, 23));
        }

        return registration;
    }
}
