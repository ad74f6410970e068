package app.location;

import java.util.HashSet;

/**
 * Identifies one row of the server list across rebuilds: itemKey names the row, groupKey its kind
 * of row, and memberKeys the servers it holds.
 */
public final class AnchorEntry {
    public final String itemKey;
    public final String groupKey;
    public final HashSet<String> memberKeys = new HashSet<>();

    public AnchorEntry(String groupKey, String itemKey) {
        this.groupKey = groupKey;
        this.itemKey = itemKey;
    }
}
