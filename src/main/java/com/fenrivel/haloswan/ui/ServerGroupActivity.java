/*
 * Shows a screen of server locations grouped into title rows, built either from a server list
 * passed in the intent under "tag_server_list" or from the title map held by VpnManager.
 * loadServerList picks the source and hands title rows to showServers, which inserts locked VIP
 * entries and picks the selected row. showServers then fills the adapter and sets the list's
 * success or empty state. After each load, collectServers reads the shown servers back out of the
 * adapter without duplicates, and updateList passes them through serverDiffer. serverDiffer joins
 * servers to running requests, reuses published results or posts a DispatchRunnable for new ones.
 * refreshServers starts a network request, a ServerListChangedEvent on the EventBus reloads the
 * screen, and onDestroy closes serverDiffer so later updateList calls register nothing.
 */
package com.fenrivel.haloswan.ui;

import app.glue.RequestDeduplicator;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.c_2;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.a2_2;
import androidx.recyclerview.widget.LinearLayoutManager;

import org.greenrobot.eventbus.EventBus;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.base.BaseActivity;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.ui.model.HaloServerTitle;
import com.fenrivel.haloswan.ui.model.HaloServers;
import com.fenrivel.haloswan.ui.model.LockedVipLocation;
import com.fenrivel.haloswan.views.pulltorefresh.PullToRefreshRecyclerView;
import com.fenrivel.haloswan.views.pulltorefresh.PullToRefreshResultType;

import app.callbacks.FunctionDispatcher;
import app.callbacks.VpnUtils;
import app.dispatch5.ServerExtras;
import app.events.ServerListChangedEvent;
import app.location.EmptyServerItem;
import app.location.ServerListAdapter;
import app.refresh.RefreshCallback;
import app.remote.MultiRoleHandler;
import app.server.NamedIdentitySet;
import app.server.ServerSelector;
import app.teltetor.TimeUtils;
import app.teltetor.VpnManager;
import app.ui.handlers.DispatchRunnable;
import app.util2.EmptyLists;
import app.util3.AppUtils;
import app.vpn.crypto.HttpRequestBuilder;
import app.vpn.server.ServerFilter;
import app.vpn.server.ServerLists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

/**
 * Its fields are shared between the load, show and update steps, so each step reads what the one
 * before it left behind.
 */
public class ServerGroupActivity extends BaseActivity {

    public PullToRefreshRecyclerView serverList;
    public ServerListAdapter adapter;
    public static final int defaultValue = 0;

    public EditText searchEdit;
    /**
     * Row index handed to the adapter; -1 means no title row is marked, which is also the state
     * when the recommended (connectType 2) title is the current choice.
     */
    public int selectedIndex = -1;
    public LinearLayout recommendLayout;
    public ImageView recommendSelect;
    public TextView debugFilterTip;

    /**
     * Set by refreshServers to stop a second request from starting while one is marked as running.
     */
    public boolean loading;
    /**
     * Read from TimeUtils on each load and cleared when a refresh starts; it only chooses which
     * empty-list message is shown.
     */
    public boolean loadFailed;
    /**
     * Set by showServers; refreshServers uses it to choose between the full-list loading state and
     * the swipe spinner.
     */
    public boolean hasResults;
    /**
     * Shared between updateList and onDestroy and only touched while holding its own monitor.
     * pending maps a server key to the group waiting on a request, published keeps finished
     * results by key, and closed stops new work.
     */
    public final RequestDeduplicator serverDiffer = new RequestDeduplicator(
            new FunctionDispatcher(18),
            new ServerFilter(7),
            new org.apache.commons.lang3.stream.a_2(2)
    );

    public static void start(Context context) {
//        tag_open_test 是否开启测试
        Intent intent = new Intent(context, ServerGroupActivity.class);
        intent.putExtra("tag_open_test", false);
        // The screen opens only when VpnManager has at least one server or at least one VIP
        // location is stored; otherwise the call does nothing. No "tag_server_list" extra is set,
        // so the screen takes the VpnManager path in loadServerList.
        boolean hasServer = (VpnManager.getInstance().serverList != null
                && VpnManager.getInstance().serverList.size() > 0)
                || !ServerLists.loadVipServers().isEmpty();
        if (hasServer) context.startActivity(intent);
    }

    @Override
    public final void inflateLayout() {
        setContentView(R.layout.activity_server_list);
    }

    @Override
    public final void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new c_2(this, 14));
        getSupportActionBar().setTitle(getString(R.string.halo_locations));

        recommendSelect = findViewById(R.id.ivRecommendSelect);
        recommendLayout = findViewById(R.id.layoutRecommend);
        serverList = findViewById(R.id.ptrList);
        debugFilterTip = findViewById(R.id.tvDebugProtocolFilterTip);
        adapter = new ServerListAdapter(context);
        searchEdit = findViewById(R.id.locationSearch);

        searchEdit.addTextChangedListener(new a2_2(this, 3));
        // A debug protocol filter outranks a load failure when choosing the text. loadFailed holds
        // whatever value it has when this runs, and showServers and refreshServers choose the
        // message again later.
        String emptyMessage = VpnUtils.isFilterEnabled()
                ? getString(R.string.server_list_empty_debug_filter)
                : getString(loadFailed ? R.string.server_list_load_failed : R.string.server_list_no_locations);
        // replace the list's empty view with one that offers a refresh button
        serverList.refreshCallback = new RefreshCallback(0);
        // Removing the old empty view first keeps the list from holding two empty views after the
        // new one is added.
        if (serverList.emptyView != null) {
            serverList.removeView(serverList.emptyView);
        }
        serverList.emptyView = LayoutInflater.from(serverList.getContext())
                .inflate(R.layout.layout_server_list_empty, null);
        serverList.emptyMessageView = serverList.emptyView.findViewById(R.id.tvMessage);
        serverList.emptyMessageView.setText(emptyMessage);
        serverList.emptyRefreshButton = serverList.emptyView.findViewById(R.id.btnRefresh);
        // Uses the same listener type and argument as the refresh menu item's action view.
        serverList.emptyRefreshButton.setOnClickListener(new c_2(this, 6));
        if (serverList.emptyView != null) {
            // The empty view fills the whole list area.
            serverList.addView(serverList.emptyView, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
        updateDebugTip();
        // Only recommendSelect is toggled later; the recommend row itself stays hidden in the
        // shown code.
        recommendLayout.setVisibility(View.GONE);
    }

    @Override
    public final void bindListeners() {
        recommendLayout.setOnClickListener(this);
    }

    @Override
    public final void setupRecyclerView() {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        serverList.getRecyclerView().setLayoutManager(mLayoutManager);
        serverList.getRecyclerView().setAdapter(adapter);
        // Pull-to-refresh is off, so refreshes start only from the menu item or the empty view's
        // button.
        serverList.getLayoutSwipeRefresh().setEnabled(false);

        // The list must be filled before collectServers runs, since collectServers reads back from
        // the adapter.
        loadServerList();
        updateList(collectServers(), false);
    }

    public final ArrayList<HaloServer> collectServers() {
        ArrayList<HaloServer> result = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        // Returns an empty list when the adapter or its filtered items are null, although the loop
        // below walks adapter.items.
        if (adapter == null || adapter.filteredItems == null) return result;
        for (Object item : adapter.items) {
            if (!(item instanceof HaloServerTitle)) continue;
            HaloServerTitle title = (HaloServerTitle) item;
            // Prefers a title's useful servers and falls back to all of its servers when that list
            // is null or empty. Locked VIP entries and the trailing EmptyServerItem are skipped
            // because they are not title rows.
            List<HaloServer> servers = title.usefulHaloServers != null && !title.usefulHaloServers.isEmpty()
                    ? title.usefulHaloServers
                    : title.haloServers;
            if (servers == null) continue;
            for (HaloServer server : servers) {
                if (server == null) continue;
                String key = serverKey(server);
                // The first server seen for a key wins and keeps its order, so a server listed
                // under two titles, both with nodeUid "a", is returned once.
                if (seen.add(key)) result.add(server);
            }
        }
        return result;
    }

    public static String serverKey(HaloServer server) {
        String nodeUid = server.nodeUid == null ? "" : server.nodeUid.trim();
        if (!nodeUid.isEmpty()) {
            return "uid:" + nodeUid;
        }
        if (server.serverIp != null && !server.serverIp.trim().isEmpty()) {
            return "ip:" + server.serverIp.trim();
        }
        // Domain "host", port 443 and a null protocol give "endpoint:host:443:".
        if (server.serverDomain != null && !server.serverDomain.trim().isEmpty()) {
            return "endpoint:"
                    + server.serverDomain.trim()
                    + ":"
                    + server.serverPort
                    + ":"
                    + (server.serverProtocol == null ? "" : server.serverProtocol);
        }
        // A server with none of these fields set is treated as its own entry and only matches
        // itself.
        return "object:" + System.identityHashCode(server);
    }

    public final void showServers(ArrayList<HaloServerTitle> list, HaloServerTitle selectedTitle) {
        updateDebugTip();
        recommendSelect.setVisibility(View.GONE);
        ArrayList<Object> items = new ArrayList<>();
        // A list passed in the intent is shown as given, with no VIP handling.
        if (getIntent().hasExtra("tag_server_list")) {
            items.addAll(list);
        } else {
            List<LockedVipLocation> vipServers = ServerLists.loadVipServers();
            HashSet<String> unlockedLocationIds = new HashSet<>();
            for (HaloServerTitle title : list) {
                // Location ids of every VIP title count as unlocked, so a locked entry for a
                // location the user already has is not shown.
                if (title == null || !"vip".equalsIgnoreCase(title.serverType)) continue;
                ServerSelector.collectLocationIds(unlockedLocationIds, title.haloServers);
                ServerSelector.collectLocationIds(unlockedLocationIds, title.usefulHaloServers);
            }
            ArrayList<LockedVipLocation> lockedEntries = new ArrayList<>();
            // Seeding with the unlocked ids also drops repeated locked entries: only the first
            // entry per locationId is kept.
            Set<String> emittedIds = new HashSet<>(unlockedLocationIds);
            for (LockedVipLocation entry : vipServers) {
                // Only entries marked locked with a non-blank locationId take part.
                if (entry == null || !entry.locked || entry.locationId == null || entry.locationId.trim().isEmpty()) {
                    continue;
                }
                if (emittedIds.add(entry.locationId)) lockedEntries.add(entry);
            }
            // locked VIP entries go before the first regular, non-VIP location
            boolean inserted = false;
            for (HaloServerTitle title : list) {
                if (title == null) continue;
                int connectType = title.connectType;
                // Rows with connectType 0 or 2 and VIP rows stay above the locked entries. For
                // titles [recommended (2), vip, US (1)] the order becomes [recommended, vip,
                // locked..., US].
                if (!inserted && connectType != 0 && connectType != 2 && !"vip".equalsIgnoreCase(title.serverType)) {
                    items.addAll(lockedEntries);
                    inserted = true;
                }
                items.add(title);
            }
            // When no regular location exists, the locked entries go at the end.
            if (!inserted) items.addAll(lockedEntries);
        }
        selectedIndex = -1;
        // With no selection, the first title row is marked.
        if (selectedTitle == null || selectedTitle.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof HaloServerTitle) {
                    selectedIndex = i;
                    break;
                }
            }
        } else {
            // The recommended title has no row of its own, so the check mark on the recommend
            // layout is shown instead.
            if (selectedTitle.connectType == 2) {
                selectedIndex = -1;
                recommendSelect.setVisibility(View.VISIBLE);
            } else {
                // The loop does not break, so when several rows equal the selected title the last
                // one is marked.
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i) instanceof HaloServerTitle && items.get(i).equals(selectedTitle)) {
                        selectedIndex = i;
                    }
                }
            }
        }

        // Added after the selection scan, so it never shifts selectedIndex and is always the last
        // item.
        items.add(new EmptyServerItem());
        adapter.selectedIndex = selectedIndex;
        // The adapter gets the same items either way; only the empty message and result state
        // differ.
        hasResults = !AppUtils.filterServers(items, "", getString(R.string.main_best_location)).isEmpty();
        if (hasResults) {
            adapter.setItems(items);
            serverList.setResultType(PullToRefreshResultType.LOAD_SUCCESS);
        } else {
            adapter.setItems(items);
            serverList.setEmptyMessage(VpnUtils.isFilterEnabled()
                    ? getString(R.string.server_list_empty_debug_filter)
                    : getString(loadFailed ? R.string.server_list_load_failed : R.string.server_list_no_locations));
            serverList.setResultType(PullToRefreshResultType.EMPTY);
        }
        updateEmptyView();
    }

    public final void loadServerList() {
        loadFailed = TimeUtils.hasLoadFailed();
        // A passed-in list makes every server its own selectable row and marks none as current.
        if (getIntent().hasExtra("tag_server_list")) {
            HaloServers haloServers;

            // On API 33 and up the extra is read through ServerExtras; older versions use
            // getSerializableExtra directly.
            if (Build.VERSION.SDK_INT >= 33) {
                haloServers = (HaloServers) ServerExtras.getServerList(getIntent());
            } else {
                haloServers = (HaloServers) getIntent().getSerializableExtra("tag_server_list");
            }
            // Rows built from the passed list show their useful servers.
            adapter.showUsefulServers = true;
            ArrayList<HaloServerTitle> useServers = new ArrayList<>();
            if (haloServers != null && haloServers.list != null && !haloServers.list.isEmpty()) {
                List<HaloServer> servers = VpnUtils.filterServers(haloServers.list);
                // Keyed by serverKey in insertion order, so each distinct server gets one title
                // with connectType 1, and a repeated server is added to that same title.
                java.util.LinkedHashMap<String, HaloServerTitle> titleMap = new java.util.LinkedHashMap<>();
                for (HaloServer server : servers) {
                    if (server == null) {
                        continue;
                    }
                    String key = serverKey(server);
                    HaloServerTitle title = titleMap.get(key);
                    if (title == null) {
                        title = HaloServerTitle.of(server);
                        title.connectType = 1;
                        titleMap.put(key, title);
                    }
                    title.haloServers.add(server);
                    title.usefulHaloServers.add(server);
                }
                useServers.addAll(titleMap.values());
            }
            // Passing null selects the first title row.
            showServers(useServers, null);
        } else {
            // The "tag_open_test" extra decides whether rows show their useful servers.
            ArrayList<HaloServerTitle> servers = buildTitleList(VpnManager.getInstance().titleMap);
            boolean openTest = getIntent().getBooleanExtra("tag_open_test", false);
            adapter.showUsefulServers = openTest;
            HaloServerTitle selectedTitle = null;
            // connectType 1 marks the current title and 2 marks the default (recommended) title;
            // any other value leaves the selection empty, so the first row is marked.
            if (VpnManager.getInstance().connectType == 1) {
                selectedTitle = VpnManager.getInstance().currentTitle;
            } else if (VpnManager.getInstance().connectType == 2) {
                selectedTitle = VpnManager.getInstance().defaultTitle;
            }
            showServers(servers, selectedTitle);
        }
    }

    public final void refreshServers() {
        // The loading flag is not cleared anywhere in this class.
        if (loading) return;
        loading = true;
        // Cleared before the message is chosen, so a refresh never shows the load-failed text.
        loadFailed = false;
        serverList.setEmptyMessage(VpnUtils.isFilterEnabled()
                ? getString(R.string.server_list_empty_debug_filter)
                : getString(loadFailed ? R.string.server_list_load_failed : R.string.server_list_no_locations));
        // An empty list shows the full loading state; a filled list keeps its rows and shows the
        // swipe spinner.
        if (!hasResults) serverList.setResultType(PullToRefreshResultType.LOADING);
        else serverList.getLayoutSwipeRefresh().setRefreshing(true);

        // The result is handled by the MultiRoleHandler built for this activity.
        VpnManager.getInstance().pendingStore.startRequest(VpnManager.getInstance(), 0, 0,
                false, false, new MultiRoleHandler(ServerGroupActivity.this));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.layoutRecommend) {
            return;
        }
        // Picking the recommended row makes the default title current, clears otherSet, posts the
        // title on the EventBus and closes the screen.
        HaloServerTitle defaultTitle = VpnManager.getInstance().defaultTitle;
        VpnManager.getInstance().setTitle(defaultTitle, true);
        VpnManager.getInstance().otherSet.clear();
        EventBus.getDefault().post(defaultTitle);
        finish();
    }

    @Override
    public final void onDestroy() {
        // Closing under the lock means an updateList running on another thread either finishes its
        // registration first or sees closed and registers nothing.
        synchronized (serverDiffer) {
            serverDiffer.closed = true;
            serverDiffer.pending.clear();
            serverDiffer.published.clear();
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object event) {
        // Every posted object arrives here; only ServerListChangedEvent reloads the list and
        // reruns updateList.
        if (event instanceof ServerListChangedEvent) {
            Context appContext = SwanApplication.appContext;
            loadServerList();
            updateList(collectServers(), false);
        }
    }

    public static ArrayList<HaloServerTitle> buildTitleList(Map<?, HaloServerTitle> titleMap) {
        ArrayList<HaloServerTitle> result = new ArrayList<>();
        for (HaloServerTitle title : titleMap.values()) {
            HaloServerTitle next = title;
            if (title != null) {
                // Without the debug filter, each non-null title is passed through unchanged.
                if (VpnUtils.isFilterEnabled()) {
                    List<HaloServer> servers = VpnUtils.filterServers(title.haloServers);
                    List<HaloServer> useful = VpnUtils.filterServers(title.usefulHaloServers);
                    boolean hasServers = servers != null && !servers.isEmpty();
                    boolean hasUseful = useful != null && !useful.isEmpty();
                    // The special rows (connectType 0 and 2) are kept even when the filter leaves
                    // them with no servers; any other title with no servers left is dropped.
                    boolean keepSpecialRow = title.connectType == 0 || title.connectType == 2;
                    if (hasServers || hasUseful || keepSpecialRow) {
                        HaloServerTitle filtered = new HaloServerTitle();
                        filtered.serverCountry = title.serverCountry;
                        filtered.serverCountryCode = title.serverCountryCode;
                        filtered.serverCity = title.serverCity;
                        filtered.serverType = title.serverType;
                        filtered.connectType = title.connectType;
                        filtered.pingSuccessCount = title.pingSuccessCount;
                        // The filtered copy gets new lists, so the titles in VpnManager's map are
                        // not changed.
                        filtered.haloServers = servers != null ? new ArrayList<>(servers) : new ArrayList<>();
                        filtered.usefulHaloServers = useful != null ? new ArrayList<>(useful) : new ArrayList<>();
                        // An empty useful list falls back to the filtered servers, so
                        // collectServers still finds servers for the row.
                        if (filtered.usefulHaloServers.isEmpty()) filtered.usefulHaloServers.addAll(filtered.haloServers);
                        next = filtered;
                    } else {
                        next = null;
                    }
                }
            }
            if (next != null) result.add(next);
        }
        // The filtered titles are ordered by ServerSelector.sortTitles.
        return ServerSelector.sortTitles(result);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_list, menu);
        MenuItem refreshItem = menu.findItem(R.id.actionRefresh);
        // The action view gets its own click listener, because clicks on a custom action view do
        // not reach onOptionsItemSelected.
        if (refreshItem != null && refreshItem.getActionView() != null) {
            refreshItem.getActionView().setOnClickListener(new c_2(this, 6));
        }
        return true;
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        // Always true, so the menu is always shown.
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.actionRefresh) return super.onOptionsItemSelected(item);
        refreshServers();
        return true;
    }

    public final void updateDebugTip() {
        if (debugFilterTip == null) return;
        if (VpnUtils.isFilterEnabled()) {
            // Each protocol name is printed only if it is also in the available set. With the
            // empty set built below, a non-empty list gives "(none)", and an empty or null list
            // gives "".
            List<String> allowedProtocols = (List) EmptyLists.emptyList;
            Set<String> available = new HashSet<>();
            String allowedText = "";
            if (allowedProtocols != null && !allowedProtocols.isEmpty()) {
                StringBuilder labels = new StringBuilder();
                for (String name : allowedProtocols) {
                    if (!available.contains(name)) {
                        continue;
                    }
                    if (labels.length() > 0) {
                        labels.append(", ");
                    }
                    labels.append(name);
                }
                allowedText = labels.length() > 0 ? labels.toString() : "(none)";
            }
            debugFilterTip.setText(getString(R.string.server_list_debug_filter_tip, allowedText));
            debugFilterTip.setVisibility(View.VISIBLE);
        } else {
            debugFilterTip.setVisibility(View.GONE);
        }
    }

    public final void updateList(ArrayList<HaloServer> servers, boolean disableSearch) {
        // Returns early for an empty list, when VpnManager's requestMode is 6, or once the screen
        // is finishing or destroyed.
        if (servers.isEmpty()) return;
        if (VpnManager.getInstance().requestMode == 6) return;
        if (isFinishing() || isDestroyed()) return;

        HttpRequestBuilder update;
        // Only the map bookkeeping happens under the lock; adapter updates and posting run after
        // it is released.
        synchronized (serverDiffer) {
            update = new HttpRequestBuilder();
            update.servers = new ArrayList<>();
            update.merged = new ArrayList<>();
            update.serverMap = new IdentityHashMap<>();
            // A closed differ leaves the update empty, so nothing is selected or posted.
            if (!serverDiffer.closed) {
                for (HaloServer server : servers) {
                    if (server == null) {
                        continue;
                    }
                    String key = (String) serverDiffer.keyFunction.apply(server);
                    NamedIdentitySet pendingGroup = (NamedIdentitySet) serverDiffer.pending.get(key);
                    // Joining a running request takes priority over the skip filter and the cached
                    // results.
                    if (pendingGroup != null) {
                        // a request for this key is already running, join it
                        pendingGroup.identitySet.add(server);
                        continue;
                    }
                    // disableSearch skips both this filter and the cached results, so every key
                    // that is not already pending gets a new request; the calls here all pass
                    // false.
                    if (!disableSearch && serverDiffer.skipFilter.test(server)) {
                        continue;
                    }
                    // Servers served from the cache are marked in the adapter after the lock is
                    // released.
                    if (!disableSearch && serverDiffer.published.containsKey(key)) {
                        // reuse the cached result instead of starting a new request
                        serverDiffer.callback.accept(serverDiffer.published.get(key), server);
                        update.merged.add(server);
                        continue;
                    }
                    // Any stale result for the key is dropped before a new pending group is opened
                    // for it.
                    serverDiffer.published.remove(key);
                    NamedIdentitySet group = new NamedIdentitySet(key);
                    group.identitySet.add(server);
                    serverDiffer.pending.put(key, group);
                    update.servers.add(server);
                    update.serverMap.put(server, group);
                }
            }
        }

        for (Object server : Collections.unmodifiableList(update.merged)) {
            adapter.select((HaloServer) server);
        }

        // Only servers that opened a new pending group are handed to the DispatchRunnable, which
        // is queued on the list view.
        if (!Collections.unmodifiableList(update.servers).isEmpty()) {
            serverList.post(new DispatchRunnable(2, this, update));
        }
    }

    public final void updateEmptyView() {
        // True when the whole list (rawItems) has no location, which the list's own empty state covers.
        boolean containsBest = AppUtils.filterServers(adapter.rawItems, "", getString(R.string.main_best_location)).isEmpty();
        // The no-results notice appears only when a search is typed, nothing matches, and the full
        // list has locations, for example a query with no match while the list has rows.
        boolean noResults = !searchEdit.getText().toString().trim().isEmpty() && adapter.filteredItems.size() == 0 && !containsBest;
        findViewById(R.id.locationNoResults).setVisibility(noResults ? View.VISIBLE : View.GONE);
    }
}
