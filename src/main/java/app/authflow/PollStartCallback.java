package app.authflow;

import app.adapters.DispatchHolder;

import com.fenrivel.haloswan.ui.auth.ViewModelGuard;

/**
 * Hears why a status poll could not start (no current transaction, an expired, finished or
 * superseded one) and ends the poll like a failed one (DispatchTask kind 0). It is called on the
 * main thread.
 */
public final class PollStartCallback implements ResultListener {
    public final ViewModelGuard guard;

    public PollStartCallback(ViewModelGuard guard) {
        this.guard = guard;
    }

    @Override
    public void onError(DispatchHolder error) {
        new DispatchTask(0, this.guard, error).run();
    }

    @Override
    public void onSuccess(Object result) {
        new DispatchTask(2, this.guard, result).run();
    }
}
