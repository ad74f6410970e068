package app.device;

import com.fenrivel.haloswan.ui.ServerGroupActivity;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.ui.model.HaloServerTitle;
import com.fenrivel.haloswan.ui.model.LockedVipLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.location.AnchorEntry;

/**
 * The scroll anchor of the server list: the rows from the top visible one down, and how far the top
 * row stood from the list's top edge. After the rows are rebuilt the list scrolls back to the first
 * of these rows that still exists.
 */
public final class QueryCallback {
    public final ArrayList anchors = new ArrayList();
    public final int offset;

    public QueryCallback(int dataIndex, int offset, List items) {
        this.offset = offset;
        for (int i = dataIndex; i < items.size(); i++) {
            AnchorEntry entry = anchorOf(items.get(i));
            if (entry != null) {
                anchors.add(entry);
            }
        }
    }

    /**
     * Trimmed and lower-cased with Locale.ROOT; null gives "".
     */
    public static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Title rows are keyed by their country, city and type, with their servers' keys as members
     * (the best-location row is its own group); locked VIP rows by their location id. Other rows
     * give null.
     */
    public static AnchorEntry anchorOf(Object item) {
        if (item instanceof HaloServerTitle) {
            HaloServerTitle title = (HaloServerTitle) item;
            String group = title.connectType == 1 ? "title" : "smart";
            AnchorEntry entry = new AnchorEntry(group, group + "|" + normalize(title.getKey()));
            addMembers(entry, title.haloServers);
            addMembers(entry, title.usefulHaloServers);
            return entry;
        }
        if (item instanceof LockedVipLocation) {
            return new AnchorEntry("vip", "vip|" + normalize(((LockedVipLocation) item).locationId));
        }
        return null;
    }

    private static void addMembers(AnchorEntry entry, List<HaloServer> servers) {
        if (servers == null) {
            return;
        }
        for (HaloServer server : servers) {
            if (server != null) {
                entry.memberKeys.add(ServerGroupActivity.serverKey(server));
            }
        }
    }
}
