package app.authflow;

import com.fenrivel.haloswan.ui.auth.ViewModelGuard;

/**
 * The next status poll of a native sign-in, 1500 ms after the last answer (kind 1) or a network
 * or transient failure (kind 0). It keeps the poll's generation and deadline, so a poll that was
 * superseded or has run out does nothing.
 */
public final class RetryTask implements Runnable {
    public final PollCallback callback;
    public final long generation;
    public final long deadline;
    public final ViewModelGuard guard;
    public final int kind;

    public RetryTask(PollCallback callback, long generation, long deadline, ViewModelGuard guard, int kind) {
        this.callback = callback;
        this.generation = generation;
        this.deadline = deadline;
        this.guard = guard;
        this.kind = kind;
    }

    @Override
    public void run() {
        ((AuthManager) this.callback.manager).pollStatus(this.generation, this.deadline, this.guard);
    }
}
