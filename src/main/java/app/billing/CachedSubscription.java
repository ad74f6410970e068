/*
 * Immutable holder for a primary and a fallback SubscriptionInfo2 plus a purchase list. The
 * constructor copies the list into an unmodifiable list, so later changes to the caller's list
 * don't show through.
 */
package app.billing;

import app.auth.SubscriptionInfo2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class CachedSubscription {
    public final SubscriptionInfo2 result;
    public final SubscriptionInfo2 fallback;
    public final List purchases;

    public CachedSubscription(SubscriptionInfo2 result, SubscriptionInfo2 fallback, List purchases) {
        this.result = result;
        this.fallback = fallback;
        ArrayList list = new ArrayList(purchases.size());
        Iterator it = purchases.iterator();
        while (it.hasNext()) {
            Object p = it.next();
            // A null element throws NullPointerException here, before any field holds the copy.
            Objects.requireNonNull(p);
            list.add(p);
        }
        this.purchases = Collections.unmodifiableList(list);
    }

}
