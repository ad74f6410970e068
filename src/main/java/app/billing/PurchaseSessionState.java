/*
 * Holds one purchase session's SKUs, timestamps and restored and subscribed flags; reset() returns
 * every field to its initial value, -1 for the unset times.
 */
package app.billing;

import java.util.HashSet;

/**
 * 購買流程 session 狀態。
 */
public final class PurchaseSessionState {
    public final HashSet skus = new HashSet();
    // -1 when unset.
    public long lastQueryTime = -1L;
    // -1 when unset.
    public long endTime = -1L;
    // -1 when unset.
    public long startTime = -1L;
    public boolean restored;
    public boolean subscribed;

    public final void reset() {
        skus.clear();
        lastQueryTime = -1L;
        endTime = -1L;
        startTime = -1L;
        restored = false;
        subscribed = false;
    }
}
