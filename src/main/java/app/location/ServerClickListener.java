/*
 * Handles taps on server rows, and type chooses how the view's tag is read. Type 0 treats the tag
 * as a HaloServerTitle: VIP titles are looked up again in VpnManager's titleMap and passed to
 * handleTitleClick, and other titles go to connectToTitle. Every other type treats the tag as a
 * LockedVipLocation and searches for a VIP title whose server lists contain that location id.
 */
package app.location;

import android.view.View;

import app.teltetor.VpnManager;
import com.fenrivel.haloswan.ui.model.HaloServerTitle;
import com.fenrivel.haloswan.ui.model.LockedVipLocation;

import java.util.ArrayList;

public final class ServerClickListener implements View.OnClickListener {
    public final int type;
    public final ServerListAdapter listener;

    public ServerClickListener(ServerListAdapter listener, int type) {
        this.type = type;
        this.listener = listener;
    }

    @Override
    public final void onClick(View view) {
        // Type 0 handles a server title; any other type handles a locked VIP location
        switch (type) {
            case 0:
                HaloServerTitle title = (HaloServerTitle) view.getTag();
                // A row with no tag is ignored.
                if (title != null) {
                    if ("vip".equalsIgnoreCase(title.serverType)) {
                        // The lookup result is null when no equal VIP title is in the map, and
                        // handleTitleClick receives it as it is.
                        listener.handleTitleClick(findActualVipTitle(title));
                        return;
                    }
                    listener.connectToTitle(title);
                    return;
                }
                return;
            default:
                LockedVipLocation vipLocation = (LockedVipLocation) view.getTag();
                String locationId = vipLocation == null ? null : vipLocation.locationId;
                HaloServerTitle vipTitle = null;
                // A missing location, a blank id or a null titleMap skips the search, so
                // handleTitleClick gets null. The id is trimmed first, so " loc1 " is matched as
                // "loc1".
                if (locationId != null && !locationId.trim().isEmpty() && VpnManager.getInstance().titleMap != null) {
                    vipTitle = findVipTitleMap(locationId.trim());
                }
                listener.handleTitleClick(vipTitle);
        }
    }

    /**
     * Copies the map's values into a list and returns the first VIP title, in the values'
     * iteration order, whose haloServers or usefulHaloServers contain locationId according to
     * ServerListAdapter.containsLocation. Returns null if there is none.
     */
    private HaloServerTitle findVipTitleMap(String locationId) {
        ArrayList options = new ArrayList(VpnManager.getInstance().titleMap.values());
        int size = options.size();
        for (int i = 0; i < size; i++) {
            HaloServerTitle title = (HaloServerTitle) options.get(i);
            if (title != null && "vip".equalsIgnoreCase(title.serverType) && (ServerListAdapter.containsLocation(locationId, title.haloServers) || ServerListAdapter.containsLocation(locationId, title.usefulHaloServers))) {
                return title;
            }
        }
        return null;
    }

    /**
     * Returns the map value equal to expectedTitle by HaloServerTitle.equals, but only if that
     * value's serverType is "vip" ignoring case; otherwise null.
     */
    private HaloServerTitle findActualVipTitle(HaloServerTitle expectedTitle) {
        for (Object value : VpnManager.getInstance().titleMap.values()) {
            HaloServerTitle title = (HaloServerTitle) value;
            if (title != null && title.equals(expectedTitle) && "vip".equalsIgnoreCase(title.serverType)) {
                return title;
            }
        }
        return null;
    }
}
