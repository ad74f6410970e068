/*
 * Reports whether work captured under a billing client generation and an account generation is
 * still current. getAsBoolean returns true only when PayManager's clientGeneration and
 * AuthManager's current generation both still equal the captured values.
 */
package app.billing;

import app.auth.AuthManager;

import com.fenrivel.haloswan.pay.PayManager;

import java.util.function.BooleanSupplier;

public final class StaleCheck implements BooleanSupplier {

    public final PayManager billing;
    public final int generation;
    public final long userId;

    public StaleCheck(PayManager payManager, int generation, long userId) {
        this.billing = payManager;
        this.generation = generation;
        this.userId = userId;
    }

    @Override
    public final boolean getAsBoolean() {
        // For example, if clientGeneration moves from 3 to 4, a check captured at 3 returns false
        // whatever the account.
        int currentGen = this.billing.clientGeneration;
        if (this.generation == currentGen) {
            long currentUserId = AuthManager.getInstance().currentGeneration();
            if (this.userId == currentUserId) {
                return true;
            }
        }
        return false;
    }
}
