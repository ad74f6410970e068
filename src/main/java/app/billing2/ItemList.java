package app.billing2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ItemList {

    public final List items;

    public ItemList(List items) {
        // The list is copied, so later caller changes don't show. A null list throws
        // NullPointerException.
        this.items = Collections.unmodifiableList(new ArrayList(items));
    }

    public static ItemList empty() {
        return new ItemList(Collections.emptyList());
    }

    public boolean hasItems() {
        return !this.items.isEmpty();
    }
}
