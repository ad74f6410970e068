/*
 * Immutable snapshot of purchase state: two subscription records, an item list, loading, pending
 * and completed flags, an error message resource and a timestamp.
 */
package app.ui.handlers;

import app.auth.SubscriptionInfo2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class PurchaseSnapshot {
    public final boolean loading;
    public final List<SubscriptionInfo2> items;
    public final SubscriptionInfo2 primaryKey;
    public final SubscriptionInfo2 secondaryKey;
    public final boolean pending;
    public final long timestamp;
    public final int errorMessageRes;
    public final boolean completed;

    public PurchaseSnapshot(SubscriptionInfo2 vipRecord, SubscriptionInfo2 linkRecord, List items, boolean loading, int errorMessageRes, long timestamp, boolean completed, boolean pending) {
        this.primaryKey = vipRecord;
        this.secondaryKey = linkRecord;
        // Copied into a new list and wrapped unmodifiable, so later changes to the caller's list
        // do not show here; a null element makes requireNonNull throw NullPointerException.
        ArrayList list = new ArrayList(items.size());
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            list.add(Objects.requireNonNull(iterator.next()));
        }
        this.items = Collections.unmodifiableList(list);
        this.loading = loading;
        this.errorMessageRes = errorMessageRes;
        this.timestamp = timestamp;
        this.completed = completed;
        this.pending = pending;
    }
}
