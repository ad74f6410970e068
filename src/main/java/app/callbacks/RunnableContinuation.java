package app.callbacks;

import ui.ExpiryCheck;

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
    public void invoke() {
        // A null action makes invoke a no-op.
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
