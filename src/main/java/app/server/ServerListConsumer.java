/*
 * Rebuilds the VPN title map and the smart title's server list once a ProtocolSorter is available.
 * Servers are narrowed to one VIP tier by the grant cache. Titles from VpnManager's titleMap are
 * split into the smart title (connectType 0) and the rest, and ServerSelector.pickServers fills
 * the smart title's picked list. The new map then replaces titleMap, the current title is
 * re-pointed and re-applied, and the callback gets the result through fetchTask.
 */
package app.server;

import app.config.ServerRequestTask;

import app.teltetor.ResultCallback;
import app.teltetor.AppRuntimeHelper;
import app.teltetor.VpnManager;
import app.network.ProtocolSorter;
import app.remote2.RemoteConfigManager;
import app.sorting.KeyedComparator;

import com.fenrivel.haloswan.pay.access.VpnAccessGrantManager;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.ui.model.HaloServerRemote;
import com.fenrivel.haloswan.ui.model.HaloServerTitle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * 收到协议排序器后：按 VIP 状态筛选节点，挑选智能节点写入 "smart" 标题，
 * 重建标题表并刷新当前标题，最后经 fetchTask 回调结果。
 */
public final class ServerListConsumer implements Consumer<ProtocolSorter> {
    public final boolean vipOnly;
    public final ArrayList<HaloServer> servers;
    public final ServerRequestTask fetchTask;
    public final ResultCallback callback;

    public ServerListConsumer(ServerRequestTask fetchTask, ArrayList<HaloServer> servers, ResultCallback callback, boolean vipOnly) {
        this.vipOnly = vipOnly;
        this.servers = servers;
        this.fetchTask = fetchTask;
        this.callback = callback;
    }

    @Override
    public final void accept(ProtocolSorter localTrack) {
        AtomicLong nextId = ServerListHelper.nextId;
        ArrayList<HaloServer> candidates = ServerSelector.partitionVipServers(servers, VpnAccessGrantManager.INSTANCE.hasValidGrantCache());
        LinkedHashMap<String, HaloServerTitle> snapshotTitles = new LinkedHashMap<>();
        ArrayList<Map.Entry<String, HaloServerTitle>> autoTitles = new ArrayList<>();
        HaloServerTitle ka = null;

        // If several titles have connectType 0, the last one seen becomes the smart title; only
        // the non-smart titles get refreshUsefulServers.
        for (Map.Entry<String, HaloServerTitle> entry : VpnManager.getInstance().titleMap.entrySet()) {
            HaloServerTitle t = entry.getValue();
            if (t == null) continue;
            if (t.connectType == 0) {
                ka = t;
            } else {
                ServerListHelper.refreshUsefulServers(t);
                autoTitles.add(entry);
            }
        }

        autoTitles.sort(new KeyedComparator(4));

        // 智能标题排在最前
        if (ka != null) snapshotTitles.put("smart", ka);

        // LinkedHashMap keeps insertion order, so the smart entry stays first, under the key
        // "smart" rather than its own key, followed by the sorted other titles.
        for (Map.Entry<String, HaloServerTitle> entry : autoTitles) {
            snapshotTitles.put(entry.getKey(), entry.getValue());
        }

        AppRuntimeHelper.getAdListHolder();
        // The smart-node count defaults to 5, takes a positive remote smartNodesMax instead, and
        // is capped at 20: a remote value of 8 gives 8, 0 gives 5, and 30 gives 20.
        int maxSmartNodes = 5;
        HaloServerRemote remote = RemoteConfigManager.loadRemote();
        if (remote != null && remote.smartNodesMax > 0) {
            maxSmartNodes = remote.smartNodesMax;
        }
        int maxHbEntries = Math.min(maxSmartNodes, 20);

        AppRuntimeHelper.getAdListHolder();

        ArrayList<HaloServer> ord2 = ServerSelector.pickServers(candidates, maxHbEntries, localTrack);

        if (!candidates.isEmpty()) {
            candidates.get(0).isVipServer();
        }
        candidates.size();
        for (int i = 0; i < Math.min(ord2.size(), maxHbEntries); i++) {
            ord2.get(i).isVipServer();
        }


        if (ka != null) {
            // The smart title keeps a copy of all candidates in the chosen tier, with the picked
            // subset stored separately.
            ka.haloServers = new ArrayList<>(candidates);
            ka.usefulHaloServers = ord2;
            VpnManager.getInstance().cachedVpnAd = VpnAccessGrantManager.INSTANCE.hasValidGrantCache();
        }

        // 当前标题换成新标题表中同 key 的对象
        for (HaloServerTitle rt : snapshotTitles.values()) {
            // After the loop, currentTitle points at the instance stored in the new map; if no key
            // matches, it keeps its old object.
            if (rt != null && VpnManager.getInstance().currentTitle != null && rt.getKey().equals(VpnManager.getInstance().currentTitle.getKey())) {
                VpnManager.getInstance().currentTitle = rt;
            }
        }

        HaloServerTitle title = VpnManager.getInstance().currentTitle;

        boolean vipOnly = this.vipOnly;

        if (title != null) {
            // Falls back to the smart title when there is no current title; ka can itself be null
            // if titleMap had no connectType 0 entry.
            VpnManager.getInstance().setTitle(VpnManager.getInstance().currentTitle, vipOnly);
        } else {
            VpnManager.getInstance().setTitle(ka, vipOnly);
        }

        // Clearing empties the old map object itself, so any other holder of that reference sees
        // it empty; the loops above have already read from it.
        VpnManager.getInstance().titleMap.clear();
        VpnManager.getInstance().titleMap = snapshotTitles;


        ResultCallback cb = this.callback;
        Runnable failure = new SelectionChangeRunnable(cb, 1);
        // onSuccess receives the full input list, not the tier-filtered or picked lists, and is
        // called only when tryRunOnce returns true.
        if (fetchTask.tryRunOnce(failure)) {
            cb.onSuccess(servers);
        }
    }
}
