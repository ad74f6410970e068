/*
 * Puts off a call on ni_2 that takes a ConnectionLogger and an ni_2 instance, and invoke chooses
 * the method from the stored kind.
 */
package app.dispatch5;

import com.chartboost.sdk.impl.ni_2;

import app.callback.OwnerAction;
import app.logging.ConnectionLogger;

public final class PairSupplier2 implements OwnerAction {
    public final int kind;
    public final ConnectionLogger appVault;
    public final ni_2 helper;

    public PairSupplier2(ConnectionLogger appVault, ni_2 registry, int executor) {
        this.kind = executor;
        this.appVault = appVault;
        this.helper = registry;
    }

    @Override // app.callback.OwnerAction
    public final Object invoke() {
        int kind = this.kind;
        ConnectionLogger appVault = this.appVault;
        // Kind 0 calls a; any other value, such as 1, calls b.
        switch (kind) {
            case 0:
                return ni_2.a(appVault, this.helper);
            default:
                return ni_2.b(appVault, this.helper);
        }
    }
}
