package app.compare;

import com.fenrivel.haloswan.ui.model.HaloServer;

import java.util.Comparator;

/**
 * Orders servers. Kind 16 puts the higher connection weight first (the server list as fetched);
 * kind 18 puts servers whose ping succeeded first, the lower ping delay first among them, then the
 * higher connection weight (a location's servers after a ping).
 */
public final class ItemComparator implements Comparator {
    public final int kind;

    public ItemComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object first, Object second) {
        HaloServer a = (HaloServer) first;
        HaloServer b = (HaloServer) second;
        switch (kind) {
            case 16:
                return Integer.compare(b.connectionsWeight, a.connectionsWeight);
            default: {
                boolean aReached = a.pingResult2 == 2;
                boolean bReached = b.pingResult2 == 2;
                if (aReached != bReached) {
                    return aReached ? -1 : 1;
                }
                if (aReached && a.pingDelayTime != b.pingDelayTime) {
                    return Long.compare(a.pingDelayTime, b.pingDelayTime);
                }
                return Integer.compare(b.connectionsWeight, a.connectionsWeight);
            }
        }
    }
}
