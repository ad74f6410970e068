/*
 * Supplies a value from the stored gi by calling gi.a when kind is 0 and gi.b for any other kind,
 * each given the owner.
 */
package app.dispatch5;

import com.chartboost.sdk.impl.gi;

import callbacks.OwnerAction;

public final class PolicySupplier implements OwnerAction {
    public final int kind;
    public final gi owner;

    public PolicySupplier(gi owner, int i) {
        this.kind = i;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return gi.a(this.owner);
            default:
                return gi.b(this.owner);
        }
    }
}
