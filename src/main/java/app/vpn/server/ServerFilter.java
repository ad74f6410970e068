package app.vpn.server;

import com.fenrivel.haloswan.ui.ServerGroupActivity;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.ui.model.LockedVipLocation;

import app.auth.SubscriptionInfo2;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

import org.apache.commons.lang3.concurrent.BackgroundInitializer;
import org.apache.commons.lang3.function.Predicates;

/**
 * Mode picks the test, and each mode casts to a different type, so passing the wrong type throws
 * ClassCastException.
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
            case 1: return ((BackgroundInitializer) object).isInitialized();
            case 2: return Objects.nonNull((Throwable) object);
            case 3: return Predicates.b(object);
            case 4: return Predicates.a(object);
            case 5: return Objects.nonNull((ConcurrentMap) object);
            case 6: return ((Integer) object).intValue() != 0;
            // Any nonzero pingResult2 counts, including negative values, as does a positive delay.
            case 7: {
                HaloServer server = (HaloServer) object;
                int defaultValue = ServerGroupActivity.defaultValue;
                if (server.pingResult2 != 0 || server.getPingDelayTime() > 0L) {
                    return true;
                }
                return result;
            }
            // Only an active subscription whose productKey is exactly "halo" passes, and null
            // fails.
            case 8: {
                SubscriptionInfo2 info = (SubscriptionInfo2) object;
                if (info == null || !info.isActive() || !"halo".equals(info.productKey)) {
                    return false;
                }
                return true;
            }
            default: return ((File) object).exists();
        }
    }
}
