/*
 * Orders queue entries so that sorting puts entries without flag 4 first, then orders by ascending
 * priority, then by ascending sequence.
 */
package app.halo.handlers;

import queue.FlaggedEntry;

public final class PrioritizedItem extends FlaggedEntry implements Comparable {
    /**
     * Tie-breaker used only when both the flag-4 state and the priority are equal.
     */
    public long sequence;

    @Override // java.lang.Comparable
    public final int compareTo(Object obj) {
        PrioritizedItem other = (PrioritizedItem) obj;
        // Items without flag 4 sort first, then by priority, then by sequence
        if (hasFlag(4) != other.hasFlag(4)) {
            return !hasFlag(4) ? -1 : 1;
        }
        long difference = this.priority - other.priority;
        if (difference == 0) {
            difference = this.sequence - other.sequence;
            if (difference == 0) {
                return 0;
            }
        }
        // Only the sign is kept, so a difference of 3 returns 1 and a difference of −7 returns −1.
        return difference > 0 ? 1 : -1;
    }

    public PrioritizedItem(int flags) {
        super(flags);
    }
}
