package androidx.constraintlayout.widget;

import java.util.SortedSet;

/**
 * An app record under a shortened name: the app-selection handling code (c, 2 = only the listed
 * apps use the VPN) and the sorted package names it applies to (d), from
 * app.util3.AppUtils.createSortedOptions.
 */
public final class v_2 {
    public final int c;
    public final SortedSet d;

    public v_2(int c, SortedSet d) {
        this.c = c;
        this.d = d;
    }
}
