/*
 * Delivers the outcome of a server-list load to the ServerGroupActivity held by the
 * MultiRoleHandler; nothing happens once the activity is finishing or destroyed. Action 0 is
 * success and rebuilds the grouped list from VpnManager. Any other action is failure and updates
 * the empty-state text.
 */
package app.ui.handlers;

import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.ui.ServerGroupActivity;
import com.fenrivel.haloswan.ui.model.HaloServerTitle;
import com.fenrivel.haloswan.views.pulltorefresh.PullToRefreshResultType;

import java.util.ArrayList;

import app.callbacks.VpnUtils;
import app.remote.MultiRoleHandler;
import app.teltetor.TimeUtils;
import app.teltetor.VpnManager;

public final class ServerGroupRefreshRunnable implements Runnable {
    public final int action;
    public final MultiRoleHandler multiRoleHandler;

    public ServerGroupRefreshRunnable(MultiRoleHandler multiRoleHandler, int i) {
        this.action = i;
        this.multiRoleHandler = multiRoleHandler;
    }

    @Override
    public final void run() {
        int i = this.action;
        // The cast assumes the handler's target is a ServerGroupActivity; any other type throws
        // ClassCastException.
        ServerGroupActivity serverGroupActivity = (ServerGroupActivity) this.multiRoleHandler.getTarget();
        if (!serverGroupActivity.isFinishing() && !serverGroupActivity.isDestroyed()) {
            switch (i) {
                case 0:
                    serverGroupActivity.loading = false;
                    // On success loadFailed comes from TimeUtils.hasLoadFailed(); it is not
                    // forced to false.
                    serverGroupActivity.loadFailed = TimeUtils.hasLoadFailed();
                    serverGroupActivity.serverList.getLayoutSwipeRefresh().setRefreshing(false);
                    serverGroupActivity.serverList.setResultType(PullToRefreshResultType.LOAD_SUCCESS);
                    ArrayList<HaloServerTitle> entries = ServerGroupActivity.buildTitleList(VpnManager.getInstance().titleMap);
                    // connectType 1 selects currentTitle and 2 selects defaultTitle; any other
                    // value shows the list with no selected title.
                    HaloServerTitle selectedTitle = VpnManager.getInstance().connectType == 1 ? VpnManager.getInstance().currentTitle : VpnManager.getInstance().connectType == 2 ? VpnManager.getInstance().defaultTitle : null;
                    serverGroupActivity.showServers(entries, selectedTitle);
                    serverGroupActivity.updateList(serverGroupActivity.collectServers(), true);
                    return;
                default:
                    serverGroupActivity.loading = false;
                    serverGroupActivity.loadFailed = true;
                    serverGroupActivity.serverList.getLayoutSwipeRefresh().setRefreshing(false);
                    // With loadFailed just set to true, the message is the debug-filter text when
                    // the filter is enabled and the load-failed text otherwise.
                    serverGroupActivity.serverList.setEmptyMessage(VpnUtils.isFilterEnabled() ? serverGroupActivity.getString(R.string.server_list_empty_debug_filter) : serverGroupActivity.getString(serverGroupActivity.loadFailed ? R.string.server_list_load_failed : R.string.server_list_no_locations));
                    // Results from an earlier load keep the list in LOAD_SUCCESS; without them the
                    // view shows EMPTY.
                    serverGroupActivity.serverList.setResultType(serverGroupActivity.hasResults ? PullToRefreshResultType.LOAD_SUCCESS : PullToRefreshResultType.EMPTY);
                    return;
            }
        }
    }
}
