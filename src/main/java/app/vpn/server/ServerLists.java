/*
 * Static helpers for server lists. One indexes VIP or free servers by a stable key, and one copies
 * the free servers. One loads the VIP locations stored in MMKV, keeps only locked ones with a
 * location id, and orders them by their sort field.
 */
package app.vpn.server;

import com.tencent.mmkv.MMKV;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.ui.model.LockedVipLocation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import app.callbacks.JsonUtils;

public abstract class ServerLists {
    public static void indexServers(LinkedHashMap serverMap, List items, boolean vipOnly) {
        if (items == null) return;
        for (Object item : items) {
            if (item == null) continue;
            HaloServer server = (HaloServer) item;
            boolean isVip = "vip".equalsIgnoreCase(server.serverType);
            boolean isFree = "free".equalsIgnoreCase(server.serverType);
            // Types match case-insensitively; a server that is neither "vip" nor "free" is skipped
            // in both modes.
            if (vipOnly && !isVip) continue;
            if (!vipOnly && !isFree) continue;
            String nodeUid = server.nodeUid;
            String key;
            if (nodeUid != null && !nodeUid.trim().isEmpty()) key = "uid:" + server.nodeUid.trim() + ":" + server.serverIp;
            else key = "endpoint:" + server.serverIp + ":" + server.serverProtocol;
            // A repeated key replaces the earlier server but keeps the first insertion position.
            serverMap.put(key, server);
        }
    }

    public static ArrayList filterFreeServers(List items) {
        ArrayList filtered = new ArrayList<>();
        if (items == null) return filtered;
        for (Object item : items) {
            if (item == null || !"free".equalsIgnoreCase(((HaloServer) item).serverType)) continue;
            filtered.add((HaloServer) item);
        }
        return filtered;
    }

    public static final long[] retryIntervals = {10000, 30000, 60000, 300000};

    public static List loadVipServers() {
        try {
            MMKV preferences = MMKV.defaultMMKV();
            String data = preferences.decodeString("hp_vip_display_json_v1", "");
            List vipList = JsonUtils.fromJsonList(LockedVipLocation.class, data);
            if (vipList == null) return new ArrayList();
            // removeIf drops every entry the filter accepts, which means null, unlocked or
            // blank-id entries, so only locked locations with a location id remain.
            vipList.removeIf(new ServerFilter(0));
            vipList.sort(Comparator.comparingInt(new ServerSortKey(0)));
            return vipList;
        } catch (Exception e) {
            e.toString();
            return new ArrayList();
        }
    }

}
