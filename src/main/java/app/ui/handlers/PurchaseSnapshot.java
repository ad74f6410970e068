package app.ui.handlers;

import app.auth.SubscriptionInfo2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Immutable record of purchase state. Items are copied, so later changes to the caller's list are
 * not seen here.
 */
public final class PurchaseSnapshot {
    public final boolean autoRenew;
    public final List items;
    public final SubscriptionInfo2 primaryKey;
    public final SubscriptionInfo2 secondaryKey;
    public final boolean pending;
    public final long timestamp;
    public final int tier;
    public final boolean trial;

    public PurchaseSnapshot(SubscriptionInfo2 vipRecord, SubscriptionInfo2 linkRecord, List items, boolean autoRenew, int tier, long timestamp, boolean trial, boolean pending) {
        this.primaryKey = vipRecord;
        this.secondaryKey = linkRecord;
        ArrayList list = new ArrayList(items.size());
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            // A null element throws NullPointerException, so items never holds null. An empty
            // input gives an empty unmodifiable list.
            list.add(Objects.requireNonNull(iterator.next()));
        }
        this.items = Collections.unmodifiableList(list);
        this.autoRenew = autoRenew;
        this.tier = tier;
        this.timestamp = timestamp;
        this.trial = trial;
        this.pending = pending;
    }
}
