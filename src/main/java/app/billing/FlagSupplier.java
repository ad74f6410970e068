/*
 * BooleanSupplier keyed by kind. Kind 0 always yields true; any other kind asks
 * VpnAccessGrantManager on each call whether a valid grant is held.
 */
package app.billing;

import java.util.function.BooleanSupplier;

import com.fenrivel.haloswan.pay.access.VpnAccessGrantManager;

public final class FlagSupplier implements BooleanSupplier {
    public final int kind;

    public FlagSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean getAsBoolean() {
        switch (this.kind) {
            case 0: return true;
            default: return VpnAccessGrantManager.INSTANCE.hasValidGrant();
        }
    }
}
