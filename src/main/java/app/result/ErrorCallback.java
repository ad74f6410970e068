package app.result;

import app.base2.ExceptionLogger;
import app.config.ServerRequestTask;
import app.state.GenerationHolder;
import app.teltetor.ResultCallback;

import io.reactivex.functions.Consumer;

/**
 * The error of an asynchronous server-list apply: logged, and reported to the callback as
 * "server_list_apply_failed" while no newer list has been applied since the apply started.
 */
public final class ErrorCallback implements Consumer {
    public final ServerRequestTask task;
    public final long generation;
    public final ResultCallback callback;

    public ErrorCallback(ServerRequestTask task, long generation, ResultCallback callback) {
        this.task = task;
        this.generation = generation;
        this.callback = callback;
    }

    @Override
    public void accept(Object error) {
        if (error instanceof Exception) {
            ExceptionLogger.logException((Exception) error);
        }
        if (((GenerationHolder) task.source).counter.get() != generation) {
            return;
        }
        if (callback != null) {
            callback.onFailure2("server_list_apply_failed");
        }
    }
}
