package rx.operators;

import app.callbacks.UrlBuilder;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

public final class MappedObservable extends WrappingSourceBase {

    public final int kind;

    public final Object source;

    public MappedObservable(final Observable upstream, final Object source, final int kind) {
        super(upstream);
        this.kind = kind;
        this.source = source;
    }

    /**
     * kind picks the observer: 0 uses source as a Consumer, 1 as a Function, any other as a
     * UrlBuilder. A source of the wrong type throws ClassCastException at subscribe time.
     */
    @Override
    public final void subscribeActual(final Observer observer) {
        switch (this.kind) {
            case 0:
                delegate.subscribe(new MappingObserver(observer, (Consumer) source));
                break;
            case 1:
                delegate.subscribe(new FuseableMapObserver(observer, (Function) source));
                break;
            default:
                delegate.subscribe(new ErrorMappingObserver(observer, (UrlBuilder) source));
                break;
        }

    }
}
