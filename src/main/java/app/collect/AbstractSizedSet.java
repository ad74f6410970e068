/*
 * Adapts AbstractSet so that subclasses supply count(), to which the final size() forwards.
 */
package app.collect;

import java.util.AbstractSet;
import java.util.Set;

import markers.SetLike;

public abstract class AbstractSizedSet extends AbstractSet implements Set, SetLike {
    public AbstractSizedSet() {
    }

    @Override
    public final int size() {
        return this.count();
    }

    public abstract int count();

    public AbstractSizedSet(int i) {
    }
}
