package rx.operators;

import app.bootstrap.ActivityBootstrapper;
import app.disposables.Disposable;
import app.mapping.Mapper;
import app.queue.CountedQueue;
import app.scheduler.Observer;
import app.ui.EdgeToEdgeHelper;

import io.reactivex.internal.disposables.DisposableHelper;

/**
 * Maps each item with mapper. When upstream is also a CountedQueue, poll pulls from it directly
 * and applies the same mapping.
 */
public final class FuseableMapObserver implements Observer, CountedQueue {

    public final Observer downstream;

    public final Mapper mapper;

    public CountedQueue queue;
    public Disposable upstream;

    public boolean done;

    public FuseableMapObserver(final Observer downstream, final Mapper mapper) {
        this.downstream = downstream;
        this.mapper = mapper;
    }

    @Override
    public final void onSubscribe(final Disposable disposable) {
        if (DisposableHelper.validate(upstream, disposable)) {
            upstream = disposable;
            // queue is set only here. poll, isEmpty and clear depend on upstream having supplied a
            // queue.
            if (disposable instanceof CountedQueue) {
                queue = (CountedQueue) disposable;
            }

            downstream.onSubscribe(this);
        }
    }

    @Override
    public final void onNext(final Object value) {
        if (done) {
            return;
        }

        Object mapped;
        try {
            mapped = mapper.apply(value);
        } catch (final Throwable error) {
            ActivityBootstrapper.throwIfFatal(error);
            // Upstream is disposed before the error goes out, so no more items arrive after a
            // failed mapping.
            upstream.dispose();
            onError(error);
            return;
        }

        downstream.onNext(mapped);
    }

    @Override
    public final void onError(final Throwable error) {
        if (done) {
            EdgeToEdgeHelper.reportError(error);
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
        // Items enter only through upstream, so offering into this view is refused.
        throw new UnsupportedOperationException("Should not be called!");
    }

    @Override
    public final Object poll() {
        Object item = queue.poll();
        // A null from the queue means no item. It is returned as null without calling mapper.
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

    @Override
    public final int size() {
        return 0;
    }
}
