/*
 * Supplies a value derived from the stored SessionConfigs: kind 0 asks j2_2.b and every other kind
 * asks xl_2.a, each given the configs as their only argument.
 */
package app.dispatch5;

import com.chartboost.sdk.impl.j2_2;
import com.chartboost.sdk.impl.xl_2;

import callbacks.OwnerAction;
import session.SessionConfigs;

public final class SessionConfigSupplier implements OwnerAction {
    public final int kind;
    public final SessionConfigs owner;

    public SessionConfigSupplier(SessionConfigs sessionConfigs, int i) {
        this.kind = i;
        this.owner = sessionConfigs;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return j2_2.b(this.owner);
            default:
                return xl_2.a(this.owner);
        }
    }
}
