/*
 * Snapshot of a purchase's products, time and pending/purchased flags. A null product list becomes
 * an empty immutable list; any other list is copied, so later changes to the caller's list don't
 * leak in.
 */
package app.billing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PurchaseRecord {
    public final List products;
    public final long purchaseTime;
    public final boolean pending;
    public final boolean purchased;

    public PurchaseRecord(final List products, final long purchaseTime, final boolean pending, final boolean purchased) {
        this.products = (products == null) ? Collections.emptyList() : new ArrayList<String>(products);
        this.purchaseTime = purchaseTime;
        this.pending = pending;
        this.purchased = purchased;
    }

}
