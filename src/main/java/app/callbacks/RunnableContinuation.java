package app.callbacks;

import app.server.ExpiryCheck;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Task Continuation that runs a Runnable after the task completes.
 */
public final class RunnableContinuation implements ExpiryCheck, Continuation {
    public final Runnable action;

    public RunnableContinuation(Runnable action) {
        this.action = action;
    }

    @Override
    public void check() {
        // A null action makes check a no-op.
        if (action != null) action.run();
    }

    @Override
    public Object then(Task task) {
        // Runs the action on every call, then returns an already-completed task with a null
        // result.
        action.run();
        return Tasks.forResult(null);
    }
}
