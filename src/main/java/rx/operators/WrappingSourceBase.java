/*
 * Base for operators that keep one upstream Observable in delegate for subclasses.
 */
package rx.operators;

import io.reactivex.Observable;

public abstract class WrappingSourceBase extends Observable {

    public final Observable delegate;

    public WrappingSourceBase(final Observable source) {
        delegate = source;
    }
}
