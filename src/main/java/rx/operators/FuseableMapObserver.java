/*
 * Map stage between an upstream and a downstream observer: each item goes through mapper and the
 * result is passed on, while the done flag lets at most one terminal event reach downstream. A
 * mapper failure disposes upstream and becomes onError, so later items are dropped. dispose and
 * isDisposed delegate to upstream, and the queue methods serve only the fused path.
 */
package rx.operators;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Function;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.fuseable.QueueDisposable;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * Maps each item with mapper. When upstream is also a QueueDisposable, poll pulls from it directly
 * and applies the same mapping.
 */
public final class FuseableMapObserver implements Observer, QueueDisposable {

    public final Observer downstream;

    public final Function mapper;

    public QueueDisposable queue;
    public Disposable upstream;

    public boolean done;

    public FuseableMapObserver(final Observer downstream, final Function mapper) {
        this.downstream = downstream;
        this.mapper = mapper;
    }

    @Override
    public final void onSubscribe(final Disposable disposable) {
        if (DisposableHelper.validate(upstream, disposable)) {
            upstream = disposable;
            if (disposable instanceof QueueDisposable) {
                // queue stays null for an upstream that is not a QueueDisposable, so poll, isEmpty
                // and clear require an upstream that is one.
                queue = (QueueDisposable) disposable;
            }

            downstream.onSubscribe(this);
        }
    }

    @Override
    public final void onNext(final Object value) {
        // Items that arrive after a terminal event, including after a mapper error, are ignored.
        if (done) {
            return;
        }

        Object mapped;
        try {
            mapped = mapper.apply(value);
        } catch (final Throwable error) {
            Exceptions.throwIfFatal(error);
            // Upstream is disposed before the error goes down so the source stops producing;
            // onError then sets done.
            upstream.dispose();
            onError(error);
            return;
        }

        downstream.onNext(mapped);
    }

    @Override
    public final void onError(final Throwable error) {
        if (done) {
            // A second error after termination goes to RxJavaPlugins.onError so it is not lost.
            RxJavaPlugins.onError(error);
            return;
        }
        done = true;
        downstream.onError(error);
    }

    @Override
    public final void onComplete() {
        if (done) {
            return;
        }
        done = true;
        downstream.onComplete();
    }

    @Override
    public final void dispose() {
        upstream.dispose();
    }

    @Override
    public final boolean isDisposed() {
        return upstream.isDisposed();
    }

    @Override
    public final boolean offer(final Object value) {
        // As a queue this stage is read-only toward downstream, so offer is not supported.
        throw new UnsupportedOperationException("Should not be called!");
    }

    @Override
    public final boolean offer(final Object value, final Object value2) {
        throw new UnsupportedOperationException("Should not be called!");
    }

    @Override
    public final Object poll() throws Exception {
        Object item = queue.poll();
        // A null from the queue means it is empty; it is passed through without calling mapper.
        return item != null ? mapper.apply(item) : null;
    }

    @Override
    public final boolean isEmpty() {
        return queue.isEmpty();
    }

    @Override
    public final void clear() {
        queue.clear();
    }

    // No fusion mode is granted (NONE), so downstream never polls this view.
    @Override
    public final int requestFusion(final int mode) {
        return NONE;
    }
}
