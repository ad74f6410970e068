/*
 * Holds a rewarded ad, its callback and an a_2 listener so that invoke can later pass all three to
 * qg_2, with the stored kind choosing the static method.
 */
package app.dispatch5;

import com.chartboost.sdk.ads.Rewarded;
import com.chartboost.sdk.callbacks.RewardedCallback;
import com.chartboost.sdk.impl.qg_2;

import app.callback.OwnerAction;

public final class RewardedSupplier implements OwnerAction {
    public final int kind;
    public final RewardedCallback callback;
    public final com.chartboost.sdk.impl.d_2.a_2 listener;
    public final Rewarded rewarded;

    /**
     * Each field is set from the argument that matches it by name, not by position, and the
     * trailing int becomes the kind.
     */
    public RewardedSupplier(RewardedCallback rewardedCallback, Rewarded rewarded, com.chartboost.sdk.impl.d_2.a_2 listener, int executor) {
        this.kind = executor;
        this.callback = rewardedCallback;
        this.rewarded = rewarded;
        this.listener = listener;
    }

    @Override // app.callback.OwnerAction
    public final Object invoke() {
        int kind = this.kind;
        RewardedCallback rewardedCallback = this.callback;
        // Only kind 0 calls a; every other value calls b.
        switch (kind) {
            case 0:
                return qg_2.a(rewardedCallback, this.rewarded, this.listener);
            default:
                return qg_2.b(rewardedCallback, this.rewarded, this.listener);
        }
    }
}
