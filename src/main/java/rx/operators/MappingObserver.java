/*
 * Side-effect stage: calls mapper.accept on each item and forwards the original item unchanged, so
 * the consumer observes items without changing them. A throwing consumer disposes upstream and
 * ends the stream with that error, and done then drops all later items and any duplicate
 * onComplete.
 */
package rx.operators;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.plugins.RxJavaPlugins;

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
            // The item is forwarded only after accept returns normally; on failure this item never
            // reaches downstream.
            mapper.accept(value);
        } catch (final Throwable error) {
            Exceptions.throwIfFatal(error);
            // Disposing first stops upstream before the error is reported.
            upstream.dispose();
            onError(error);
            return;
        }

        downstream.onNext(value);
    }

    @Override
    public final void onError(final Throwable error) {
        // After a terminal event, a second error goes to RxJavaPlugins.onError instead of downstream, so
        // downstream never sees two terminals.
        if (done) {
            RxJavaPlugins.onError(error);
            return;
        }
        done = true;
        downstream.onError(error);
    }

    @Override
    public final void onComplete() {
        // A completion after an error, or a second completion, is dropped without notice, unlike a
        // second error.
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
