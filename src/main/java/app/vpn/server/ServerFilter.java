package app.vpn.server;

import com.fenrivel.haloswan.ui.ServerGroupActivity;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.ui.model.LockedVipLocation;

import app.auth.SubscriptionInfo2;

import java.util.function.Predicate;

/**
 * Mode picks the test, and each mode casts to a different type, so passing the wrong type throws
 * ClassCastException. (Modes 1 to 6 and the file test, commons-lang3 internals that no app code
 * constructs, stand in leftout/app/vpn/server/ServerFilter.java.)
 */
public final class ServerFilter implements Predicate {
    public final int mode;

    public ServerFilter(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean test(Object object) {
        boolean result = false;
        int typeIndex = this.mode;
        switch (typeIndex) {
            // Returns true for null, unlocked, or blank-locationId entries, so removeIf keeps only
            // locked entries that have a locationId.
            case 0: {
                LockedVipLocation item = (LockedVipLocation) object;
                if (item != null && item.locked) {
                    String locationId = item.locationId;
                    if (locationId != null && !locationId.trim().isEmpty()) {
                        return result;
                    }
                }
                return true;
            }
            // Any nonzero pingResult2 counts, including negative values, as does a positive delay.
            case 7: {
                HaloServer server = (HaloServer) object;
                int defaultValue = ServerGroupActivity.defaultValue;
                if (server.pingResult2 != 0 || server.getPingDelayTime() > 0L) {
                    return true;
                }
                return result;
            }
            // Mode 8: only an active subscription whose productKey is exactly "halo" passes, and
            // null fails.
            default: {
                SubscriptionInfo2 info = (SubscriptionInfo2) object;
                if (info == null || !info.isActive() || !"halo".equals(info.productKey)) {
                    return false;
                }
                return true;
            }
        }
    }
}
