package rx.operators;

import io.reactivex.internal.observers.DeferredScalarDisposable;
import io.reactivex.internal.operators.observable.ObservableScalarXMap;

import java.util.concurrent.Callable;

import app.bootstrap.ActivityBootstrapper;
import app.scheduler.Observer;
import app.ui.EdgeToEdgeHelper;

import util.CommonUtils;

/**
 * With kind 0, value is a Callable run on every subscription. Any other kind emits value itself as
 * the single item. call() follows the same split, so both paths yield the same result.
 */
public final class CallableObservable extends com.bumptech.glide.e_2 implements Callable {

    public final Object value;

    public final int kind;

    public CallableObservable(final Object value, final int kind) {
        super(0);
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final Object call() throws Exception {
        switch (kind) {
            case 0:
                Object result = ((Callable) value).call();
                // A null result is rejected with an exception rather than emitted.
                CommonUtils.checkNotNull(result, "The callable returned a null value");
                return result;
            default:
                return value;
        }
    }

    @Override
    public final void G(final Observer observer) {
        switch (kind) {
            case 0:
                DeferredScalarDisposable deferredScalarDisposable = new DeferredScalarDisposable(observer);
                // onSubscribe is called before the callable runs, so the observer holds the
                // disposable before any value or error can arrive.
                observer.onSubscribe(deferredScalarDisposable);
                if (!deferredScalarDisposable.d()) {
                    Object item;
                    try {
                        item = ((Callable) value).call();
                        CommonUtils.checkNotNull(item, "Callable returned null");
                    } catch (final Throwable error) {
                        ActivityBootstrapper.throwIfFatal(error);

                        // When d() already holds, the error goes to reportError and the observer
                        // gets no onError.
                        if (deferredScalarDisposable.d()) {

                            EdgeToEdgeHelper.reportError(error);
                            break;
                        }

                        observer.onError(error);

                        break;
                    }

                    // Deliver the value only while not yet completed or disposed
                    int state = deferredScalarDisposable.get();
                    if ((state & 0x36) == 0) {
                        Observer downstream = deferredScalarDisposable.b;
                        if (state == 8) {
                            deferredScalarDisposable.c = item;
                            deferredScalarDisposable.lazySet(16);
                            downstream.onNext(null);
                        } else {
                            deferredScalarDisposable.lazySet(2);
                            downstream.onNext(item);
                        }
                        if (deferredScalarDisposable.get() != 4) {
                            downstream.onComplete();
                        }
                    }
                }
                break;
            default:
                Observer valueObs = observer;
                ObservableScalarXMap.ScalarDisposable scalarDisposable = new ObservableScalarXMap.ScalarDisposable(valueObs, value);
                valueObs.onSubscribe(scalarDisposable);
                // ScalarDisposable.run emits the value synchronously to the observer that just
                // received it in onSubscribe.
                scalarDisposable.run();
                break;
        }

    }
}
