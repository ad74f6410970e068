package app.index;

import java.util.List;

/**
 * Maps positions in ServerSwitcher's filtered server list back to positions in the list it was
 * filtered from: originalIndices.get(position) is the unfiltered index of that position.
 */
public final class ServerIndexMap {
    public final List originalIndices;

    public ServerIndexMap(List originalIndices) {
        this.originalIndices = originalIndices;
    }

    /** The filtered position of the unfiltered index originalIndex, or -1 when it was filtered out. */
    public int positionOf(int originalIndex) {
        return originalIndices.indexOf(originalIndex);
    }
}
