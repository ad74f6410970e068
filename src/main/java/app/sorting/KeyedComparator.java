package app.sorting;

import app.server.ServerSnapshot;

import com.fenrivel.haloswan.ui.model.HaloServerTitle;

import java.util.Comparator;
import java.util.Map;

/**
 * Kind 3 orders server snapshots: reachable first, then the lower ping delay, then the higher
 * weight, then by key. Kinds 4 (title entries) and 5 (titles) order locations: by connect type
 * (smart first), then the one with more servers that answered the ping, then by country and city.
 */
public final class KeyedComparator implements Comparator {
    public final int kind;

    public KeyedComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object first, Object second) {
        switch (kind) {
            case 3: {
                ServerSnapshot a = (ServerSnapshot) first;
                ServerSnapshot b = (ServerSnapshot) second;
                if (a.reachable != b.reachable) {
                    return a.reachable ? -1 : 1;
                }
                if (a.pingDelay != b.pingDelay) {
                    return Long.compare(a.pingDelay, b.pingDelay);
                }
                if (a.weight != b.weight) {
                    return Integer.compare(b.weight, a.weight);
                }
                return text(a.label).compareTo(text(b.label));
            }
            case 4:
                return compareTitles((HaloServerTitle) ((Map.Entry) first).getValue(), (HaloServerTitle) ((Map.Entry) second).getValue());
            default:
                return compareTitles((HaloServerTitle) first, (HaloServerTitle) second);
        }
    }

    private static int compareTitles(HaloServerTitle a, HaloServerTitle b) {
        if (a.connectType != b.connectType) {
            return Integer.compare(a.connectType, b.connectType);
        }
        if (a.pingSuccessCount != b.pingSuccessCount) {
            return Integer.compare(b.pingSuccessCount, a.pingSuccessCount);
        }
        int byCountry = text(a.serverCountry).compareTo(text(b.serverCountry));
        return byCountry != 0 ? byCountry : text(a.serverCity).compareTo(text(b.serverCity));
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
