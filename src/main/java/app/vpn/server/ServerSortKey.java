package app.vpn.server;

import com.fenrivel.haloswan.ui.model.LockedVipLocation;

import java.util.function.ToIntFunction;

import org.apache.commons.lang3.concurrent.BackgroundInitializer;

/**
 * Mode 0 yields the sort order of a LockedVipLocation; other modes return the
 * BackgroundInitializer task count.
 */
public final class ServerSortKey implements ToIntFunction {
    public final int mode;

    public ServerSortKey(int mode) {
        this.mode = mode;
    }

    @Override
    public final int applyAsInt(Object object) {
        switch (mode) {
            case 0: return ((LockedVipLocation) object).sort;
            default: return ((BackgroundInitializer) object).getTaskCount();
        }
    }
}
