/*
 * Supplies a value by calling one of three s1_2 static methods with the stored owner and t7
 * argument. The two-argument constructor always sets kind 0; the three-argument one takes its
 * values in the opposite order and lets the caller pick the kind. Kind 1 and the default pass the
 * argument before the owner.
 */
package app.dispatch5;

import com.chartboost.sdk.impl.s1_2;
import com.chartboost.sdk.impl.t7;

import callbacks.OwnerAction;

public final class PairSupplier3 implements OwnerAction {
    public final t7 argument;
    public final int kind;
    public final s1_2 owner;

    public PairSupplier3(s1_2 ownerInstance, t7 additionalArg) {
        this.kind = 0;
        this.owner = ownerInstance;
        this.argument = additionalArg;
    }

    public PairSupplier3(t7 additionalArg, s1_2 ownerInstance, int kind) {
        this.kind = kind;
        this.argument = additionalArg;
        this.owner = ownerInstance;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return s1_2.a(this.owner, this.argument);
            case 1:
                return s1_2.b(this.argument, this.owner);
            default:
                return s1_2.a(this.argument, this.owner);
        }
    }
}
