/*
 * Observable and Callable with two modes chosen by kind: 0 treats value as a Callable and emits
 * its single result for each subscription, while any other kind emits value itself as a constant.
 * call() returns the same item synchronously without subscribing. Kind 0 rejects a null result
 * with a NullPointerException from ObjectHelper.
 */
package rx.operators;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.observers.DeferredScalarDisposable;
import io.reactivex.internal.operators.observable.ObservableScalarXMap;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.Callable;

public final class CallableObservable extends Observable implements Callable {

    public final Object value;

    public final int kind;

    public CallableObservable(final Object value, final int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final Object call() throws Exception {
        switch (kind) {
            case 0:
                // The callable runs again on every call, so its side effects repeat.
                Object result = ((Callable) value).call();
                ObjectHelper.requireNonNull(result, "The callable returned a null value");
                return result;
            default:
                return value;
        }
    }

    @Override
    public final void subscribeActual(final Observer observer) {
        switch (kind) {
            case 0:
                DeferredScalarDisposable deferredScalarDisposable = new DeferredScalarDisposable(observer);
                // onSubscribe comes first so the observer can dispose before the callable runs; a
                // disposal at that point skips the call entirely.
                observer.onSubscribe(deferredScalarDisposable);
                if (!deferredScalarDisposable.isDisposed()) {
                    Object item;
                    try {
                        item = ((Callable) value).call();
                        ObjectHelper.requireNonNull(item, "Callable returned null");
                    } catch (final Throwable error) {
                        // Fatal errors such as VirtualMachineError are rethrown here rather than
                        // delivered.
                        Exceptions.throwIfFatal(error);

                        // When isDisposed() already holds, the error goes to RxJavaPlugins.onError
                        // and the observer gets no onError.
                        if (deferredScalarDisposable.isDisposed()) {

                            RxJavaPlugins.onError(error);
                            break;
                        }

                        observer.onError(error);

                        break;
                    }

                    // Delivers the value only while not yet completed or disposed, then completes
                    deferredScalarDisposable.complete(item);
                }
                break;
            default:
                Observer valueObs = observer;
                ObservableScalarXMap.ScalarDisposable scalarDisposable = new ObservableScalarXMap.ScalarDisposable(valueObs, value);
                valueObs.onSubscribe(scalarDisposable);
                // ScalarDisposable.run emits the value and then completes, unless the observer
                // disposed during onSubscribe.
                scalarDisposable.run();
                break;
        }

    }
}
