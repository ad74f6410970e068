/*
 * Holds a target, a list and a selector, and invoke() passes the target and list together to one
 * of three static calls on bl_2.
 */
package app.dispatch5;

import com.chartboost.sdk.impl.bl_2;

import java.util.List;

import functions.OwnerAction;

public final class ListSupplier implements OwnerAction {
    public final int selector;
    public final bl_2 r;
    /**
     * The list is stored as given and reaches the callee only when invoke() runs, so any changes
     * made before then are visible to the call.
     */
    public final List p;
    public ListSupplier(bl_2 resource, List policies, int selector) {
        this.selector = selector;
        this.r = resource;
        this.p = policies;

    }

    @Override
    public final Object invoke() {
        switch (this.selector) {
            case 0: return bl_2.a(this.r,  p);
            case 1: return bl_2.b(this.r, p);
            // Selector 2 and all other values take this branch.
            default: return bl_2.c(this.r, p);
        }
    }
}
