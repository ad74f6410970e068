package app.vpn.server;

import com.fenrivel.haloswan.ui.model.LockedVipLocation;

import java.util.function.ToIntFunction;

/**
 * Mode 0 yields the sort order of a LockedVipLocation; the other mode (a library task count) stands
 * in leftout/app/vpn/server/ServerSortKey.java.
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
        }
        throw new UnsupportedOperationException("mode " + mode);
    }
}
