/*
 * Puts off a one-argument ni_2 call on a ConnectionLogger, and the kind code set in the
 * constructor chooses among three methods.
 */
package app.dispatch5;

import com.chartboost.sdk.impl.ni_2;

import app.callback.OwnerAction;
import app.logging.ConnectionLogger;

public final class SwitchSupplier2 implements OwnerAction {
    public final int kind;
    public final ConnectionLogger appVault;

    public SwitchSupplier2(ConnectionLogger appVault, int executor) {
        this.kind = executor;
        this.appVault = appVault;
    }

    @Override // app.callback.OwnerAction
    public final Object invoke() {
        int kind = this.kind;
        ConnectionLogger appVault = this.appVault;
        // Kind 0 calls b and kind 1 calls c; anything else, for example 2, calls a.
        switch (kind) {
            case 0:
                return ni_2.b(appVault);
            case 1:
                return ni_2.c(appVault);
            default:
                return ni_2.a(appVault);
        }
    }
}
