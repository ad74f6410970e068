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

    /** Equal when the items are (the purchase compares the shown prices with billing's current ones). */
    @Override
    public boolean equals(Object other) {
        return other instanceof ItemList && this.items.equals(((ItemList) other).items);
    }

    @Override
    public int hashCode() {
        return this.items.hashCode();
    }
}
