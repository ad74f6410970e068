/*
 * Feeds a RecyclerView of server location rows: group rows (HaloServerTitle) with flag, city, type
 * label and best ping, locked premium rows, and an empty-state row. setItems stores the full list
 * in rawItems, and rebuildItems filters it by filterText into filteredItems and the adapter's
 * items, finding the selected group again by object identity through selectedTitle. Before
 * replacing the data, setItems records the top visible row and its pixel offset in scrollAnchor;
 * after rebuilding it scrolls to the first new row that shares a key with that anchor and
 * registers a pre-draw listener, and clearPreDrawListener drops both. handleTitleClick connects to
 * a group through connectToTitle only with VIP access and otherwise reports the access state or
 * opens payment.
 */
package app.location;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.base.BaseActivity;
import com.fenrivel.haloswan.pay.access.VpnAccessGrantManager;
import com.fenrivel.haloswan.ui.PaymentActivity;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.ui.model.HaloServerTitle;
import com.fenrivel.haloswan.ui.model.LockedVipLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.device.QueryCallback;
import app.dispatch3.PreDrawDispatcher;
import recycler.FooterViewHolder;
import recycler.UltimateRecyclerAdapter;
import app.region.RegionCodes;
import app.teltetor.VpnManager;
import app.util3.AppUtils;
import bootstrap.ActivityBootstrapper;
import org.greenrobot.eventbus.EventBus;

/**
 * Area adapter
 */
public final class ServerListAdapter extends UltimateRecyclerAdapter {
    /**
     * Used for inflating, strings, colors, toasts and image loading; connectToTitle also finishes
     * it when it is an Activity.
     */
    public final Context context;
    /**
     * Index in the filtered items of the selected group, or -1 after rebuildItems finds no match;
     * bindDataItem shows the check mark and hides the chevron only at this position.
     */
    public int selectedIndex = 0;
    /**
     * When true, bindDataItem lists the names of each group's usefulHaloServers under the row.
     */
    public boolean showUsefulServers;
    /**
     * Pending scroll position captured by setItems; while it is non-null, later setItems calls
     * keep it instead of capturing a new one, until clearPreDrawListener resets it.
     */
    public QueryCallback scrollAnchor;
    /**
     * Registered on the view tree at most once while a scroll restore is pending; null when none
     * is registered.
     */
    public PreDrawDispatcher preDrawListener;
    /**
     * Unfiltered copy of the last list given to setItems; rebuildItems always filters from this
     * list, so changing filterText and rebuilding needs no new data.
     */
    public final ArrayList rawItems = new ArrayList();
    /** The rows that the search shows (rawItems filtered by filterText). */
    public ArrayList filteredItems = new ArrayList();
    /**
     * Search text passed to AppUtils.filterServers; starts empty.
     */
    public String filterText = "";
    /**
     * The selected group object, kept so selection follows the same instance when filtering moves
     * it to another index.
     */
    public HaloServerTitle selectedTitle;

    public ServerListAdapter(BaseActivity context) {
        this.context = context;
    }

    /**
     * Returns true on the first server whose trimmed locationId equals locationId; only the list
     * side is trimmed, so " JP" never matches. A null list or one with no match gives false, and
     * locationId must be non-null once a server with a locationId is reached.
     */
    public static boolean containsLocation(String locationId, List list) {
        if (list == null) {
            return false;
        }
        Iterator iterator = list.iterator();
        do {
            if (!iterator.hasNext()) {
                return false;
            }
            HaloServer haloServer = (HaloServer) iterator.next();
            if (haloServer != null && haloServer.locationId != null && locationId.equals(haloServer.locationId.trim())) {
                return true;
            }
        } while (true);
    }

    /**
     * The id is the adapter position itself, so an id follows the slot rather than the item when
     * rows move.
     */
    @Override
    public final long getItemId(int i) {
        return Long.valueOf(i);
    }

    /**
     * Drops any pending pre-draw listener and scroll anchor so nothing stays registered on a view
     * tree the adapter no longer uses.
     */
    @Override
    public final void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        this.clearPreDrawListener();
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public final int getDataCount() {
        return this.items.size();
    }

    /**
     * Type 1 is the empty-state row, 2 a locked premium location and 0 everything else;
     * createDataViewHolder builds the same row holder for 0 and 2.
     */
    @Override
    public final int getCustomViewType(int position) {
        Object item = this.items.get(position);
        if (item instanceof EmptyServerItem) {
            return 1;
        }
        return item instanceof LockedVipLocation ? 2 : 0;
    }

    /**
     * Only ServerViewHolder rows are bound, so the empty-state row (a FooterViewHolder) is left as
     * inflated. Because holders are recycled, every branch sets each view's visibility and icon
     * instead of relying on layout defaults.
     */
    @Override
    public final void bindDataItem(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof ServerViewHolder) {
            ServerViewHolder holder = (ServerViewHolder) viewHolder;
            ImageView ivFlag = holder.flagIcon;
            ImageView ivSelect = holder.selectIcon;
            View isView = holder.sectionView;
            TextView tvSpeed = holder.latencyView;
            View tvServerGroup = holder.detailView;
            View ivChevron = holder.dividerView;
            View btnSelect = holder.badgeView;
            TextView tvTitle = holder.titleView;
            TextView tvNum = holder.statusView;
            TextView tvTag = holder.countView;
            TextView tvCity = holder.subtitleView;
            if (this.items.get(position) instanceof LockedVipLocation) {
                LockedVipLocation lockedLocation = (LockedVipLocation) this.items.get(position);
                // The code is upper-cased with Locale.ROOT so the name lookup and the asset flag
                // file name use the same key; an unknown code or empty name leaves the title
                // blank.
                String countryCode = lockedLocation.country == null ? "" : lockedLocation.country.toUpperCase(Locale.ROOT);
                HashMap countryNames = RegionCodes.countryNames;
                String countryName;
                if (!countryNames.containsKey(countryCode) || TextUtils.isEmpty(countryName = (String) countryNames.get(countryCode))) {
                    countryName = "";
                }
                tvTitle.setText(countryName);
                tvCity.setVisibility(View.VISIBLE);
                // Shows the city, two spaces, then the premium label, e.g. "Tokyo  " followed by
                // that label; a null city gives just the spacing and label.
                tvCity.setText((lockedLocation.city == null ? "" : lockedLocation.city) + "  " + this.context.getString(R.string.halo_premium_label));
                tvTag.setVisibility(View.GONE);
                tvNum.setVisibility(View.GONE);
                tvServerGroup.setVisibility(View.GONE);
                tvSpeed.setVisibility(View.GONE);
                isView.setVisibility(View.GONE);
                ivSelect.setVisibility(View.INVISIBLE);
                ivChevron.setVisibility(View.VISIBLE);
                ((ImageView) ivChevron).setImageResource(R.drawable.halo_ic_lock);
                ActivityBootstrapper.loadImage(this.context, "file:///android_asset/flagicons/" + countryCode + ".png", ivFlag, 0, 0, 0);
                btnSelect.setTag(lockedLocation);
                // Locked rows get listener mode 1 with the LockedVipLocation as the tag, so a
                // click can tell them apart from group rows (mode 0).
                btnSelect.setOnClickListener(new ServerClickListener(this, 1));
                return;
            }
            ((ImageView)ivChevron).setImageResource(R.drawable.halo_ic_chevron_right);
            // Any non-locked item that reaches a ServerViewHolder is treated as a group title; a
            // null entry binds nothing.
            HaloServerTitle serverTitle = (HaloServerTitle) this.items.get(position);
            if (serverTitle != null) {
                // connectType 1 is a concrete location row; any other value falls to the "best
                // location" smart-connect row below.
                if (serverTitle.connectType == 1) {
                    tvTitle.setText(serverTitle.serverCountry);
                    tvCity.setText(serverTitle.serverCity);
                    tvCity.setVisibility(View.VISIBLE);
                    tvTag.setText("");
                    tvTag.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(serverTitle.serverType)) {
                        String byprobe;
                        // Types other than "vip" are shown upper-cased, so "free" becomes "FREE";
                        // "vip" shows the premium label instead.
                        if (!serverTitle.serverType.equalsIgnoreCase("vip") && !serverTitle.serverType.equalsIgnoreCase("")) {
                            byprobe = "" + serverTitle.serverType.toUpperCase();
                        } else {
                            byprobe = "" + this.context.getString(R.string.halo_premium_label);
                        }
                        if (serverTitle.haloServers != null && serverTitle.haloServers.size() > 0) {
                            // Appends the group's server count and a closing parenthesis, so
                            // "FREE" with three servers becomes "FREE3)".
                            byprobe = new StringBuilder(byprobe).append("").append(serverTitle.haloServers.size()).append(")").toString();
                        }
                        SpannableStringBuilder ssb = new SpannableStringBuilder();
                        if (!TextUtils.isEmpty(serverTitle.serverCity)) {
                            ssb.append(serverTitle.serverCity).append("  ");
                        }
                        String tag = byprobe;
                        // start marks where the label begins after the optional city and two
                        // spaces, so only the label gets colored.
                        int start = ssb.length();
                        ssb.append(tag);
                        if (serverTitle.serverType.equalsIgnoreCase("free") || serverTitle.serverType.equalsIgnoreCase("vip") || serverTitle.serverType.equalsIgnoreCase("")) {
                            // Only "free" and "vip" labels are colored, free with the free color
                            // and vip with the pro color; flag 33 is
                            // Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
                            ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.context, serverTitle.serverType.equalsIgnoreCase("free") ? R.color.halo_location_free : R.color.halo_location_pro)),
                                    start, ssb.length(), 33);
                        }
                        tvCity.setText(ssb);
                    }
                    String str = "file:///android_asset/flagicons/" + serverTitle.serverCountryCode.toUpperCase() + ".png";
                    ActivityBootstrapper.loadImage(this.context, str, ivFlag, 0, 0, 0);
                    // 优先使用该分组自己的服务器，为空时使用推荐的服务器
                    List<HaloServer> previewServers = serverTitle.haloServers != null && !serverTitle.haloServers.isEmpty() ? serverTitle.haloServers : serverTitle.usefulHaloServers;
                    // Stays -1 when there are no preview servers, which shows an empty gray ping.
                    long minValidPing = -1;
                    if (previewServers != null && !previewServers.isEmpty()) {
                        minValidPing = -1;
                        boolean hasFailed = false;
                        boolean hasUntested = false;
                        for (HaloServer server : previewServers) {
                            // A positive delay counts as a result and the smallest one is kept; a
                            // non-positive delay with pingResult2 0 counts as failed, and any
                            // other non-null server as untested.
                            if (server != null && server.getPingDelayTime() > 0L) {
                                if (minValidPing < 0 || server.getPingDelayTime() < minValidPing) {
                                    minValidPing = server.getPingDelayTime();
                                }
                            } else if (server != null && server.pingResult2 == 0) {
                                hasFailed = true;
                            } else if (server != null) {
                                hasUntested = true;
                            }
                        }
                        if (minValidPing <= 0) {
                            // With no positive delay, -2 means untested and none failed, -1 means
                            // at least one failed or nothing counted. Example: two servers with
                            // delay 0 and pingResult2 1 give -2; make one pingResult2 0 and it
                            // gives -1.
                            minValidPing = !hasFailed && hasUntested ? -2L : -1L;
                        }
                    }
                    if (tvSpeed != null) {
                        tvSpeed.setVisibility(View.VISIBLE);
                        // Both the untested (-2) and the failed/unknown (<=0) cases currently
                        // render the same empty gray text.
                        if (minValidPing == -2L) {
                            tvSpeed.setText("");
                            tvSpeed.setTextColor(ContextCompat.getColor(this.context, R.color.vpn_gray));
                        } else if (minValidPing <= 0L) {
                            tvSpeed.setText("");
                            tvSpeed.setTextColor(ContextCompat.getColor(this.context, R.color.vpn_gray));
                        } else {
                            int ping = (int) minValidPing;
                            String strResult;
                            int colorRes;
                            // Up to 100 ms is green, up to 250 ms yellow and above that red; e.g.
                            // a best delay of 180 shows "180" in yellow.
                            if (ping <= 100) {
                                strResult = ping + "";
                                colorRes = R.color.vpn_green;
                            } else if (ping <= 250) {
                                strResult = ping + "";
                                colorRes = R.color.vpn_yellow;
                            } else {
                                strResult = ping + "";
                                colorRes = R.color.vpn_red;
                            }
                            tvSpeed.setText(strResult);
                            tvSpeed.setTextColor(ContextCompat.getColor(this.context, colorRes));
                        }
                    }
                    if (this.showUsefulServers) {
                        tvNum.setVisibility(View.VISIBLE);
                        StringBuffer sb = new StringBuffer();
                        // Needs usefulHaloServers to be non-null whenever showUsefulServers is
                        // set; names are joined with two spaces.
                        for (HaloServer haloServerInfo : serverTitle.usefulHaloServers) {
                            sb.append(haloServerInfo.serverName).append("  ");
                        }
                        tvNum.setText(sb.toString());
                    } else {
                        tvNum.setVisibility(View.GONE);
                    }
                    tvServerGroup.setVisibility(View.GONE);
                    isView.setVisibility(View.GONE);
                } else {
                    tvServerGroup.setVisibility(View.GONE);
                    if (tvSpeed != null) {
                        tvSpeed.setVisibility(View.GONE);
                    }
                    // Non-location rows become the smart "best location" entry with a globe icon
                    // and the section view shown.
                    tvTitle.setText(R.string.main_best_location);
                    tvTag.setText(R.string.main_smart_connect_server);
                    tvTag.setVisibility(View.VISIBLE);
                    tvCity.setVisibility(View.GONE);
                    tvNum.setVisibility(View.GONE);
                    isView.setVisibility(View.VISIBLE);
                    ivFlag.setImageResource(R.drawable.halo_ic_globe);
                }
                ivSelect.setVisibility(View.INVISIBLE);
                // selectedIndex is compared with the bound position directly, so both must count
                // from the same origin.
                if (position == this.selectedIndex) {
                    ivSelect.setVisibility(View.VISIBLE);
                }
                ivChevron.setVisibility(position == this.selectedIndex ? View.INVISIBLE : View.VISIBLE);
                btnSelect.setTag(serverTitle);
                // Group rows use listener mode 0 with the HaloServerTitle as the tag.
                btnSelect.setOnClickListener(new ServerClickListener(this, 0));
            }

        }
    }

    @Override
    public final RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewtype) {
        // Types 0 and 2 share the group row layout; any other type, in practice the empty-state
        // type 1, gets the empty layout in a FooterViewHolder.
        if (viewtype == 0 || 2 == viewtype) {
            View flag = LayoutInflater.from(this.context).inflate(R.layout.item_server_group_list, parent, false);

            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            flag.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            final ServerViewHolder holder = new ServerViewHolder(flag);
            holder.badgeView = flag.findViewById(R.id.locationSelectRow);
            holder.titleView = flag.findViewById(R.id.tvTitle);
            holder.subtitleView = flag.findViewById(R.id.tvCity);
            holder.sectionView = flag.findViewById(R.id.locationSection);
            // bindDataItem casts dividerView to ImageView to swap the chevron and lock icons, so
            // locationChevron must stay an ImageView.
            holder.dividerView = flag.findViewById(R.id.locationChevron);
            holder.countView = flag.findViewById(R.id.tvTag);
            holder.statusView = flag.findViewById(R.id.tvServerGroup);
            holder.detailView = flag.findViewById(R.id.tvNum);
            holder.latencyView = flag.findViewById(R.id.tvSpeed);
            holder.flagIcon = (ImageView) flag.findViewById(R.id.ivCountryFlag);
            holder.selectIcon = flag.findViewById(R.id.ivSelect);
            return holder;
        }
        View flag =  LayoutInflater.from(this.context).inflate(R.layout.item_server_empty, parent, false);
        flag.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        return new FooterViewHolder(flag);
    }

    @Override
    public final void setItems(ArrayList newItems) {
        // Captures a scroll anchor only when none is pending, the adapter is attached and the
        // layout is linear, so a refresh arriving before the previous restore finishes keeps the
        // first anchor.
        if (this.scrollAnchor == null && this.attachedView != null && this.attachedView.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager llm = (LinearLayoutManager) this.attachedView.getLayoutManager();
            int topPosition = llm.findFirstVisibleItemPosition();
            View topView = llm.findViewByPosition(topPosition);
            if (topView != null) {

                List items = this.items;

                // Converts the adapter position to a data index. Example: one header and first
                // visible position 5 give index 4; a top of -30 with no padding gives offset -30,
                // meaning the row is scrolled 30 px above the edge.
                int dataIndex = topPosition - this.getHeaderCount();
                int offset = llm.getDecoratedTop(topView) - this.attachedView.getPaddingTop();

                QueryCallback anchorState;
                // Positions on a header or past the data, or a missing list, capture no anchor, so
                // nothing is restored.
                if (items != null && dataIndex >= 0 && dataIndex < items.size()) {
                    anchorState = new QueryCallback(dataIndex, offset, items);
                } else {
                    anchorState = null;
                }

                this.scrollAnchor = anchorState;
            }
        }

        // The new list is copied before rawItems is cleared, so the result does not depend on
        // newItems being a different list from rawItems.
        List newList = new ArrayList(newItems);
        // 更新本地存储的原始纯粹数据
        this.rawItems.clear();
        this.rawItems.addAll(newList);

        this.selectedTitle = null;

        // The selection is read at the old selectedIndex in the new raw list, then rebuildItems
        // turns that object back into an index in the filtered list.
        if (this.selectedIndex >= 0 && this.selectedIndex < this.rawItems.size() && this.rawItems.get(this.selectedIndex) instanceof HaloServerTitle) {
            this.selectedTitle = (HaloServerTitle) this.rawItems.get(this.selectedIndex);
        }

        // 对最新的结果加工并分发
        this.rebuildItems();

        // Restore runs only if an anchor was captured now or earlier and is still pending.
        if (this.scrollAnchor != null && this.attachedView != null && this.attachedView.getLayoutManager() instanceof LinearLayoutManager) {
            QueryCallback anchor = this.scrollAnchor;
            List items = this.items;
            int newTopDataIndex;
            matched:
            {
                if (items != null) {
                    // 记录新列表中每个 "分组|成员" 键和条目键首次出现的位置
                    HashMap memberPositions = new HashMap();
                    HashMap keyPositions = new HashMap();
                    for (int index = 0; index < items.size(); index++) {
                        AnchorEntry entry = QueryCallback.anchorOf(items.get(index));
                        if (entry != null) {
                            // putIfAbsent keeps the first position of each key, so duplicates
                            // later in the list never win.
                            keyPositions.putIfAbsent(entry.itemKey, index);
                            for (String member : (HashSet<String>) entry.memberKeys) {
                                memberPositions.putIfAbsent(entry.groupKey + "|" + member, index);
                            }
                        }
                    }
                    // 按旧锚点顺序查找：先匹配成员键的最小位置，再匹配条目键
                    ArrayList anchors = anchor.anchors;
                    int size = anchors.size();
                    // Anchors are tried in their stored order; the first one with any match
                    // decides the target. Member keys beat the item key, and among members the
                    // smallest position wins. Example: an anchor with group "JP" and members {a,
                    // b}, where JP|b is at 7 and JP|a at 9, gives 7.
                    for (int index = 0; index < size; index++) {
                        AnchorEntry entry = (AnchorEntry) anchors.get(index);
                        int position = Integer.MAX_VALUE;
                        for (String member : (HashSet<String>) entry.memberKeys) {
                            Integer found = (Integer) memberPositions.get(entry.groupKey + "|" + member);
                            if (found != null) {
                                position = Math.min(position, found.intValue());
                            }
                        }
                        if (position != Integer.MAX_VALUE) {
                            newTopDataIndex = position;
                            break matched;
                        }
                        Integer keyMatch = (Integer) keyPositions.get(entry.itemKey);
                        if (keyMatch != null) {
                            newTopDataIndex = keyMatch;
                            break matched;
                        }
                    }
                }
                // Reached only when nothing matched, since every match leaves the labeled block
                // with break and skips this line.
                newTopDataIndex = -1;
            }
            LinearLayoutManager llm = (LinearLayoutManager) this.attachedView.getLayoutManager();

            // A match scrolls to its row (plus headers) at the saved pixel offset; no match
            // scrolls to the top with offset 0.
            int targetPosition = newTopDataIndex < 0 ? 0 : this.getHeaderCount() + newTopDataIndex;
            int targetOffset = newTopDataIndex >= 0 ? this.scrollAnchor.offset : 0;

            llm.scrollToPositionWithOffset(targetPosition, targetOffset);
            // Adds the pre-draw listener once; a later setItems reuses it instead of stacking
            // another.
            if (this.preDrawListener == null) {
                this.preDrawListener = new PreDrawDispatcher(this, 2);
                this.attachedView.getViewTreeObserver().addOnPreDrawListener(this.preDrawListener);
            }
        }
    }

    public final void rebuildItems() {
        // Filters the full raw list each time, so clearing filterText and rebuilding brings back
        // every row.
        ArrayList filteredRawItems = AppUtils.filterServers(this.rawItems, this.filterText, this.context.getString(R.string.main_best_location));

        // Reset first so a selected group filtered out of view leaves no stale index.
        this.selectedIndex = -1;

        for(int i = 0; i < filteredRawItems.size(); ++i) {
            // Matches by identity, not equality; the loop does not break, so if the same object
            // appears twice the last index wins.
            if (filteredRawItems.get(i) == this.selectedTitle) {
                this.selectedIndex = i;
            }
        }
        this.filteredItems = filteredRawItems;
        super.setItems(filteredRawItems);
    }

    /**
     * Removes the listener only while the observer is alive, then always clears the listener and
     * anchor so the next setItems captures a fresh position.
     */
    public final void clearPreDrawListener() {
        if (this.preDrawListener != null && this.attachedView != null && this.attachedView.getViewTreeObserver().isAlive()) {
            this.attachedView.getViewTreeObserver().removeOnPreDrawListener(this.preDrawListener);
        }

        this.preDrawListener = null;
        this.scrollAnchor = null;
    }

    /**
     * Refreshes the first group row whose servers contain serverInfo, matched by identity or by
     * trimmed nodeUid; a null nodeUid counts as empty, so two servers with null or blank ids match
     * each other.
     */
    public final void select(HaloServer serverInfo) {
        if (serverInfo != null && this.items != null) {
            for(int i = 0; i < this.items.size(); ++i) {
                Object item = this.items.get(i);
                if (item instanceof HaloServerTitle) {
                    HaloServerTitle serverTitle = (HaloServerTitle)item;
                    if (serverTitle.haloServers != null) {
                        for (HaloServer haloServerInfo : serverTitle.haloServers) {
                            if (haloServerInfo != null) {
                                if (haloServerInfo == serverInfo) {
                                    // Adds the header count because i indexes the data items, not
                                    // adapter positions.
                                    this.notifyItemChanged(this.getHeaderCount() + i);
                                    return;
                                }
                                if((haloServerInfo.nodeUid == null ? "" : haloServerInfo.nodeUid.trim()).equals(serverInfo.nodeUid == null ? "" : serverInfo.nodeUid.trim()) ) {
                                    this.notifyItemChanged(this.getHeaderCount() + i);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Connects only when the title is non-null and VIP access is held; otherwise the branch
     * depends on the ordinal of the recovery state, so reordering that enum's constants changes
     * which message or screen appears here.
     */
    public final void handleTitleClick(HaloServerTitle serverTitle) {
        if (serverTitle != null && VpnAccessGrantManager.INSTANCE.hasVipAccess()) {
            connectToTitle(serverTitle);
            return;
        } else {
            switch (VpnAccessGrantManager.INSTANCE.resolveVipLocationRecovery().ordinal()) {
                case 0:
                    Toast.makeText(this.context, R.string.vip_location_unavailable, Toast.LENGTH_SHORT).show();
                    return;
                case 1:
                    Toast.makeText(this.context, R.string.vip_locations_loading, Toast.LENGTH_SHORT).show();
                    return;
                case 2:
                    Toast.makeText(this.context, R.string.vip_locations_retrying, Toast.LENGTH_SHORT).show();
                    return;
                case 3:
                    Toast.makeText(this.context, R.string.vip_access_checking, Toast.LENGTH_SHORT).show();
                    return;
                case 4:
                    // State 4 opens the payment screen instead of showing a message.
                    PaymentActivity.start(this.context);
                    return;
                default:
                    Toast.makeText(this.context, R.string.vip_locations_retry_unavailable, Toast.LENGTH_SHORT).show();
                    return;
            }

        }
    }

    /**
     * Stores the title with flag true, clears any single chosen server and otherSet, then posts
     * the title on the default EventBus, in that order, before closing the hosting Activity.
     */
    public final void connectToTitle(HaloServerTitle serverTitle) {
        VpnManager.getInstance().setTitle(serverTitle, true);
        VpnManager.getInstance().setServer(null);
        VpnManager.getInstance().otherSet.clear();
        EventBus.getDefault().post(serverTitle);
        Context context = this.context;
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

}
