package rx.operators;

import app.callbacks.UrlBuilder;
import app.functions.Consumer;
import app.mapping.Mapper;
import app.scheduler.Observer;

public final class MappedObservable extends WrappingSourceBase {

    public final int kind;

    public final Object source;

    public MappedObservable(final com.bumptech.glide.e_2 upstream, final Object source, final int kind) {
        super(upstream);
        this.kind = kind;
        this.source = source;
    }

    /**
     * kind picks the observer: 0 uses source as a Consumer, 1 as a Mapper, any other as a
     * UrlBuilder. A source of the wrong type throws ClassCastException at subscribe time.
     */
    @Override
    public final void G(final Observer observer) {
        switch (this.kind) {
            case 0:
                delegate.F(new MappingObserver(observer, (Consumer) source));
                break;
            case 1:
                delegate.F(new FuseableMapObserver(observer, (Mapper) source));
                break;
            default:
                delegate.F(new ErrorMappingObserver(observer, (UrlBuilder) source));
                break;
        }

    }
}
