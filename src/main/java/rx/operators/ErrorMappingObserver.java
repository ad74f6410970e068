/*
 * Passes items and completion straight through but turns an upstream error into a normal result.
 * That result is a ProtocolSorter with an empty list, the session key from errorMapper's settings,
 * the current uptime and a new UrlBuilder over the same settings, followed by onComplete.
 * Subscribers therefore see a fallback value instead of the error. If building the fallback
 * throws, downstream gets a CompositeException holding both errors.
 */
package rx.operators;

import android.os.SystemClock;

import app.callbacks.UrlBuilder;
import app.network.ProtocolSorter;
import app.session.SessionInfo;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.disposables.DisposableHelper;

import java.util.Collections;

public final class ErrorMappingObserver implements Observer, Disposable {

    public final UrlBuilder errorMapper;

    public final Observer downstream;

    public Disposable upstream;

    public ErrorMappingObserver(final Observer downstream, final UrlBuilder errorMapper) {
        this.downstream = downstream;
        this.errorMapper = errorMapper;
    }

    @Override
    public final void onSubscribe(final Disposable disposable) {
        // validate rejects a second onSubscribe while upstream is already set and disposes the
        // newcomer, so downstream receives onSubscribe only once.
        if (DisposableHelper.validate(upstream, disposable)) {
            upstream = disposable;
            downstream.onSubscribe(this);
        }
    }

    @Override
    public final void onNext(final Object value) {
        downstream.onNext(value);
    }

    @Override
    public final void onError(final Throwable error) {
        final Observer dpross = this.downstream;

        ProtocolSorter result;
        try {
            SessionInfo settings = errorMapper.settings;
            error.toString();

            long elapsedRealtime = SystemClock.elapsedRealtime();
            result = new ProtocolSorter(Collections.emptyList(), settings.sessionKey, elapsedRealtime, new UrlBuilder(settings));

        } catch (final Throwable fatal) {

            // Fatal errors escape here instead of being folded into the composite.
            Exceptions.throwIfFatal(fatal);

            dpross.onError(new CompositeException(error, fatal));
            return;
        }

        dpross.onNext(result);

        dpross.onComplete();

    }

    @Override
    public final void onComplete() {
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
