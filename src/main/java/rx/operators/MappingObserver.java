package rx.operators;

import app.bootstrap.ActivityBootstrapper;
import app.disposables.Disposable;
import app.functions.Consumer;
import app.scheduler.Observer;
import app.ui.EdgeToEdgeHelper;

import io.reactivex.internal.disposables.DisposableHelper;

/**
 * Hands each item to mapper.accept, then passes the same item on unchanged. A throwing mapper ends
 * the stream with that error.
 */
public final class MappingObserver implements Observer, Disposable {

    public final Observer downstream;

    public final Consumer mapper;
    public Disposable upstream;

    public boolean done;

    public MappingObserver(final Observer downstream, final Consumer mapper) {
        this.downstream = downstream;
        this.mapper = mapper;
    }

    @Override
    public final void onSubscribe(final Disposable disposable) {
        if (DisposableHelper.validate(upstream, disposable)) {
            upstream = disposable;
            downstream.onSubscribe(this);
        }
    }

    @Override
    public final void onNext(final Object value) {
        if (done) {
            return;
        }

        try {
            mapper.accept(value);
        } catch (final Throwable error) {
            ActivityBootstrapper.throwIfFatal(error);
            // Upstream is disposed before onError so it stops emitting. The item that failed is
            // not passed downstream.
            upstream.dispose();
            onError(error);
            return;
        }

        downstream.onNext(value);
    }

    @Override
    public final void onError(final Throwable error) {
        // After a terminal event, a second error goes to reportError instead of downstream, so
        // downstream never sees two terminals.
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
}
