/*
 * Static helpers for choosing VPN servers, sizing AlertDialogs and keeping ad display logs.
 * pickServers is the core path: dedupeServers and wrapServers turn raw servers into snapshots
 * sorted by PING_ORDER, and an optional ProtocolSorter may reorder them. A challenger pass then
 * tags connectRole and pingRatio before the result is cut to maxCount. Ad shows and clicks are
 * stored newest first as '#'-joined timestamp lists in SharedPreferences, which isAdShowLimited
 * reads. applyDialogPanelFix registers the dialog helpers on a window's decor view.
 */
package app.server;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.ui.model.HaloServerTitle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.callbacks.VpnUtils;
import app.network.ProtocolSorter;
import app.teltetor.AppRuntimeHelper;
import app.sorting.KeyedComparator;
import apksig.MiscHelpers;

/**
 * 节点去重、排序与挑选，对话框尺寸处理，以及广告展示/点击记录的工具方法。
 */
public abstract class ServerSelector {

    /**
     * Both ad record lists share this preferences file, each under its own key.
     */
    private static final String USERLOG_PREFS = "devicePrefs";
    private static final String AD2_LOG_KEY = "ad_show_record";
    private static final String AD2_CLICK_LOG_KEY = "ad_click_record";

    /** 挑战者节点的延迟须低于首选节点延迟的该比例。 */
    private static final double LATEST_NODE_RATIO = 0.7;

    /* ====================== 排序比较器 ====================== */

    /** 节点快照的排序比较器。 */
    public static final KeyedComparator PING_ORDER = new KeyedComparator(3);

    /** 标题的排序比较器。 */
    public static final KeyedComparator TITLE_ORDER = new KeyedComparator(5);

    /* ====================== AD2 记录策略 ====================== */

    public static void recordAdShow() {
        // Each show is stored as a decimal millisecond timestamp, and at most 30 are kept.
        String nowMs = System.currentTimeMillis() + "";
        Context context = SwanApplication.appContext;
        AppRuntimeHelper.getAdListHolder();
        appendRecord(context, nowMs, AD2_LOG_KEY, 30);
    }

    public static void recordAdClick() {
        String nowMs = System.currentTimeMillis() + "";
        Context context = SwanApplication.appContext;
        AppRuntimeHelper.getAdListHolder();
        // Click records keep at most 20 entries, fewer than the 30 kept for shows.
        appendRecord(context, nowMs, AD2_CLICK_LOG_KEY, 20);
    }

    /* ====================== 对外 API ====================== */

    /**
     * 去重、排序后挑出最多 maxCount 个节点，并写入各节点的 connectRole / pingRatio。
     * 若存在与首选节点同类型、延迟低于其 0.7 倍的节点，则把它作为挑战者排在首选节点之前。
     *
     * @param rawServers 候选节点列表
     * @param maxCount   最多返回的节点数
     * @param localTrack 可选的协议排序器
     * @return 挑选出的节点；无候选或 maxCount<=0 时为空列表
     */
    public static ArrayList<HaloServer> pickServers(
            ArrayList<HaloServer> rawServers,
            int maxCount,
            ProtocolSorter localTrack) {

        if (rawServers.isEmpty() || maxCount <= 0) {
            return new ArrayList<>();
        }

        // Nulls and later duplicates by serverKey are dropped before the snapshots are sorted.
        ArrayList<ServerSnapshot> wraps = wrapServers(dedupeServers(rawServers));
        wraps.sort(PING_ORDER);

        ArrayList<HaloServer> sorted = new ArrayList<>(wraps.size());
        for (ServerSnapshot w : wraps) sorted.add(w.server);

        // The optional sorter can change which server ends up first and is therefore taken as the
        // preferred server.
        if (localTrack != null) sorted = localTrack.sortServers(sorted);

        if (!sorted.isEmpty()) {
            HaloServer heartbeatIdol = sorted.get(0);
            // 所有测速成功节点中的最小正延迟
            long bestMs = 0;
            // The minimum is taken over rawServers rather than the deduplicated list, and counts
            // only servers with pingResult2 == 2 and a positive delay.
            long minDelay = Long.MAX_VALUE;
            for (HaloServer s : rawServers) {
                if (s != null && s.pingResult2 == 2 && s.pingDelayTime > 0 && s.pingDelayTime < minDelay) {
                    minDelay = s.pingDelayTime;
                }
            }
            if (minDelay != Long.MAX_VALUE) {
                bestMs = minDelay;
            }

            // 首选节点延迟与最小延迟之比
            String pingTimesText = "0.00";
            if (heartbeatIdol != null && heartbeatIdol.pingDelayTime > 0 && bestMs > 0) {
                // For example, a preferred server at 150 ms and a fastest successful server at 100
                // ms give "1.50"; if the preferred server is itself the fastest, the text is
                // "1.00".
                pingTimesText = String.format(Locale.US, "%.2f", heartbeatIdol.pingDelayTime * 1.0 / bestMs);
            }
            // Every non-null input server is reset to "default" with the same ratio text, so roles
            // left by an earlier call are overwritten.
            for (HaloServer s : rawServers) {
                if (s == null) continue;
                s.connectRole = "default";
                s.pingRatio = pingTimesText;
            }

            // At least two slots are needed to hold both the challenger and the preferred server.
            if (maxCount >= 2 && heartbeatIdol != null && heartbeatIdol.pingResult2 == 2
                    && heartbeatIdol.pingDelayTime > 0) {
                // For example, a 200 ms preferred server gives a threshold of 140 ms, so a 120 ms
                // server qualifies and a 140 ms one does not.
                double threshold = heartbeatIdol.pingDelayTime * LATEST_NODE_RATIO;
                HaloServer challenger = null;
                for (HaloServer s : rawServers) {
                    if (s == null || s.isVipServer() != heartbeatIdol.isVipServer()) continue;
                    // A server for which allProtocolsListed is true is skipped whenever it is
                    // false for the preferred server.
                    if (localTrack != null && localTrack.allProtocolsListed(s) && !localTrack.allProtocolsListed(heartbeatIdol)) continue;
                    if (serverKey(s).equals(serverKey(heartbeatIdol)) || s.pingResult2 != 2) continue;
                    long delay = s.pingDelayTime;
                    if (delay <= 0 || delay >= threshold) continue;
                    // 延迟更小者优先，延迟相同时取 serverKey 较小者
                    if (challenger != null && (delay > challenger.pingDelayTime
                            || (delay == challenger.pingDelayTime
                                    && serverKey(s).compareTo(serverKey(challenger)) >= 0))) continue;
                    challenger = s;
                }
                if (challenger != null) {
                    challenger.connectRole = "challenger";
                    challenger.pingRatio = pingTimesText;
                    heartbeatIdol.connectRole = "incumbent";
                    heartbeatIdol.pingRatio = pingTimesText;
                    // 挑战者与首选节点排在最前，其余按原顺序补足到 maxCount
                    ArrayList<HaloServer> merged = new ArrayList<>();
                    merged.add(challenger);
                    merged.add(heartbeatIdol);
                    // Each server is checked by serverKey against everything merged so far, so the
                    // challenger and the preferred server are not added a second time.
                    for (HaloServer s : sorted) {
                        if (s == null) continue;
                        boolean dup = false;
                        for (HaloServer existing : merged) if (existing != null && serverKey(existing).equals(serverKey(s))) { dup = true; break; }
                        if (!dup && merged.size() < maxCount) merged.add(s);
                    }
                    sorted.clear();
                    sorted.addAll(merged);
                }
            }
        }

        if (localTrack != null) sorted = localTrack.sortServers(sorted);

        // Only the first maxCount entries are returned, copied into a new list rather than
        // returned as a subList view.
        if (sorted.size() <= maxCount) return sorted;
        return new ArrayList<>(sorted.subList(0, maxCount));
    }

    /** 节点的去重键：依次取 nodeUid、serverIp、域名端点，均无时用对象标识。 */
    public static String serverKey(HaloServer server) {
        // The prefixes keep the namespaces apart, so a nodeUid and a serverIp with the same text
        // give different keys.
        if (server == null) return "~null";
        String nodeUid = server.nodeUid == null ? "" : server.nodeUid;
        if (!nodeUid.isEmpty()) return "uid:" + nodeUid;
        if (server.serverIp != null && !server.serverIp.isEmpty()) {
            return "ip:" + server.serverIp;
        }
        if (server.serverDomain != null && !server.serverDomain.isEmpty()) {
            return "endpoint:" + server.serverDomain + ":" + server.serverPort + ":"
                    + (server.serverProtocol == null ? "" : server.serverProtocol);
        }
        // A server with no uid, ip or domain gets an identity-based key, so such servers are
        // normally treated as distinct.
        return "object:" + System.identityHashCode(server);
    }

    /**
     * Keeps the first server for each serverKey in input order and drops nulls; an empty input
     * gives an empty list.
     */
    public static ArrayList<HaloServer> dedupeServers(ArrayList<HaloServer> rawServers) {
        ArrayList<HaloServer> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (HaloServer s : rawServers) {
            if (s == null) continue;
            String key = serverKey(s);
            if (seen.add(key)) out.add(s);
        }
        return out;
    }

    /** 把每个节点包装成排序用的快照。 */
    public static ArrayList<ServerSnapshot> wrapServers(ArrayList<HaloServer> rawServers) {
        ArrayList<ServerSnapshot> out = new ArrayList<>();
        for (HaloServer s : rawServers) out.add(new ServerSnapshot(s));
        return out;
    }

    /* ====================== AD2 工具 ====================== */

    /** 把记录插到以 '#' 分隔的列表最前面；已达 max 条时只保留前 max 条。 */
    public static void appendRecord(Context ctx, String record, String key, int max) {
        // The count test uses the number of stored records before the insert. For example, with
        // max 30 and 30 stored records, the new one goes to index 0, making 31, and subList(0, 30)
        // drops the oldest one at the end.
        SharedPreferences sp = ctx.getSharedPreferences(USERLOG_PREFS, Context.MODE_PRIVATE);
        String raw = sp.getString(key, "");
        String[] arr = raw.split("#");
        List<String> list = new ArrayList<>(Arrays.asList(arr));
        list.add(0, record);
        String joined;
        if (arr.length >= max) {
            // When max is 0 or less, the stored text is written back unchanged and the new record
            // is not kept.
            joined = max > 0
                    ? VpnUtils.joinNonNull(list.subList(0, max).listIterator(), "#")
                    : raw;
        } else {
            joined = VpnUtils.joinNonNull(list.listIterator(), "#");
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, joined).apply();
        editor.apply();
    }

    /**
     * 展示记录已达 30 条，且列表末尾那条记录距今不足 1 天时返回 true。
     */
    public static boolean isAdShowLimited(Context ctx) {
        // Because appendRecord inserts newest first, the last entry is the oldest record kept. The
        // limit therefore holds while 30 shows are stored and the oldest of them is less than a
        // day old.
        AppRuntimeHelper.getAdListHolder();
        int max = 30;
        String raw = ctx.getSharedPreferences(USERLOG_PREFS, Context.MODE_PRIVATE)
                .getString(AD2_LOG_KEY, "");
        String[] arr = raw.split("#");
        List<String> list = new ArrayList<>(Arrays.asList(arr));
        String last = list.size() > 0 ? (String) MiscHelpers.getFromEnd((ArrayList) list, 1) : "";
        // 24L * 60 * 60 * 1000 is one day in milliseconds; the L keeps the product in long
        // arithmetic.
        return arr.length >= max && (System.currentTimeMillis() - VpnUtils.parseLongSafe(last)) < 24L * 60 * 60 * 1000;
    }

    /** 标题所属节点中的最小正延迟；没有时为 Long.MAX_VALUE。 */
    public static long minPingDelay(HaloServerTitle title) {
        long minDelay = Long.MAX_VALUE;
        // haloServers is used when it is non-empty, otherwise usefulHaloServers; a null title or a
        // null list returns Long.MAX_VALUE.
        List<HaloServer> servers = title == null ? null : title.haloServers != null && !title.haloServers.isEmpty()
                ? title.haloServers : title.usefulHaloServers;
        if (servers == null) return minDelay;
        for (HaloServer server : servers) {
            if (server == null || server.pingDelayTime <= 0) continue;
            minDelay = Math.min(minDelay, server.pingDelayTime);
        }
        return minDelay;
    }

    /** VIP 用户在有 VIP 节点时只取 VIP 节点；否则只取普通节点。 */
    public static ArrayList<HaloServer> partitionVipServers(
            List<HaloServer> rawServers,
            boolean currentUserVip) {
        ArrayList<HaloServer> vipServers = new ArrayList<>();
        ArrayList<HaloServer> normalServers = new ArrayList<>();
        // A null input returns a new empty list for either tier.
        if (rawServers == null) return currentUserVip ? vipServers : normalServers;
        for (HaloServer server : rawServers) {
            if (server == null) continue;
            if (server.isVipServer()) {
                vipServers.add(server);
            } else {
                normalServers.add(server);
            }
        }
        // A VIP user with no VIP servers falls back to the normal list, and a non-VIP user is
        // always given the normal list.
        return currentUserVip && !vipServers.isEmpty() ? vipServers : normalServers;
    }

    /** 去掉 null，connectType 为 0 或 2 的标题只保留第一个，再按 TITLE_ORDER 排序。 */
    public static ArrayList<HaloServerTitle> sortTitles(
            ArrayList<HaloServerTitle> rawTitles) {
        ArrayList<HaloServerTitle> sortedTitles = new ArrayList<>();
        boolean autoAdded = false;
        for (HaloServerTitle title : rawTitles) {
            if (title == null) continue;
            // Types 0 and 2 share one slot: the first title of either type in the input is kept
            // and every later one is dropped.
            if (title.connectType == 0 || title.connectType == 2) {
                if (autoAdded) continue;
                autoAdded = true;
            }
            sortedTitles.add(title);
        }
        sortedTitles.sort(TITLE_ORDER);
        return sortedTitles;
    }

    /* ====================== 节点筛选 ====================== */

    /**
     * VIP 用户且参照列表（为空时取 servers）含 VIP 节点时只保留 VIP 节点，否则只保留普通节点。
     */
    public static ArrayList<HaloServer> filterByVipTier(List<HaloServer> servers, List<HaloServer> reference, boolean currentUserVip) {
        // Unlike partitionVipServers, this decides the tier from the reference list, so the result
        // is empty when the reference has VIP servers but servers has none.
        if (reference == null || reference.isEmpty()) reference = servers;
        boolean wantVip = false;
        if (currentUserVip && reference != null) {
            for (HaloServer server : reference) {
                if (server != null && server.isVipServer()) { wantVip = true; break; }
            }
        }
        ArrayList<HaloServer> result = new ArrayList<>();
        if (servers != null) {
            for (HaloServer server : servers) {
                if (server != null && server.isVipServer() == wantVip) result.add(server);
            }
        }
        return result;
    }

    /** 收集节点中非空白的 locationId。 */
    public static void collectLocationIds(HashSet<String> ids, List<HaloServer> servers) {
        if (servers == null) return;
        for (HaloServer s : servers) {
            // trim() is used only to test for blank ids; the id is added untrimmed, and the set
            // drops repeats.
            if (s == null || s.locationId == null || s.locationId.trim().isEmpty()) continue;
            ids.add(s.locationId);
        }
    }

    /* ====================== 对话框 ====================== */

    /** 对话框宽度取最大宽度与屏宽减两侧页边距中的较小者，高度自适应。 */
    public static void fitDialog(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) return;
        Resources resources = dialog.getContext().getResources();
        int margin = resources.getDimensionPixelSize(R.dimen.halo_page_inset);
        int max = resources.getDimensionPixelSize(R.dimen.halo_dialog_max_width);
        // For example, with a 1080 px screen, a 48 px inset and a 960 px maximum, the width is
        // min(960, 984) = 960; Math.max(1, ...) keeps the width at 1 or more on very narrow
        // screens.
        int width = Math.min(max, Math.max(1, resources.getDisplayMetrics().widthPixels - 2 * margin));
        // Calling setLayout only when the width differs lets the layout listener that calls this
        // method stop once the width settles.
        if (window.getAttributes().width != width) window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** 给对话框的 decorView 挂上挂载与布局变化监听。 */
    public static void applyDialogPanelFix(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) return;
        View decor = window.getDecorView();
        // The cast requires an AlertDialog. The attach listener reacts only to attaches that
        // happen after it is added, so this must run before the dialog is first shown.
        decor.addOnAttachStateChangeListener(new DialogPanelAttachListener((AlertDialog) dialog));
        // Every decor layout change fits the width again, for example after rotation changes
        // widthPixels.
        decor.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> fitDialog(dialog));
    }
}
