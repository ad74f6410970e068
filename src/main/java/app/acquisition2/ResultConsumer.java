package app.acquisition2;

import app.config.ServerRequestTask;

import java.util.function.Consumer;

/**
 * Kind 1 takes the sorted server list of a fetch: while the fetch task is still the current one
 * the list goes on to the delegate; a stale result is dropped and the stale runnable is handed to
 * the dispatcher instead.
 */
public final class ResultConsumer implements Consumer {
    public final ServerRequestTask task;
    public final Consumer dispatcher;
    public final Runnable staleRunnable;
    public final Consumer delegate;
    public final int kind;

    public ResultConsumer(ServerRequestTask task, Consumer dispatcher, Runnable staleRunnable, Consumer delegate, int kind) {
        this.task = task;
        this.dispatcher = dispatcher;
        this.staleRunnable = staleRunnable;
        this.delegate = delegate;
        this.kind = kind;
    }

    @Override
    public void accept(Object value) {
        if (this.task.isCurrent()) {
            this.delegate.accept(value);
        } else {
            this.dispatcher.accept(this.staleRunnable);
        }
    }
}
