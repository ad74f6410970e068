/*
 * Adapts AbstractList so that subclasses supply count() and removeAt(int); the final size() and
 * remove(int) forward to them, so List callers and subclasses share one implementation.
 */
package app.collect;

import java.util.AbstractList;
import java.util.List;

import markers.ListLike;

public abstract class AbstractIndexedList extends AbstractList implements List, ListLike {
    public AbstractIndexedList() {
    }

    @Override
    public final Object remove(int index) {
        return this.removeAt(index);
    }

    @Override
    public final int size() {
        return this.count();
    }

    public abstract int count();

    public abstract Object removeAt(int index);

    public AbstractIndexedList(int i) {
    }
}
