/*
 * Holds an interstitial, its callback and an a_2 listener so that invoke can later pass all three
 * to db_2, with the kind code choosing the method.
 */
package app.dispatch5;

import com.chartboost.sdk.ads.Interstitial;
import com.chartboost.sdk.callbacks.InterstitialCallback;
import com.chartboost.sdk.impl.db_2;

import app.callback.OwnerAction;

public final class InterstitialSupplier implements OwnerAction {
    public final int kind;
    public final InterstitialCallback callback;
    public final com.chartboost.sdk.impl.d_2.a_2 listener;
    public final Interstitial interstitial;

    /**
     * The parameters come in a different order from the field declarations, but each field gets
     * the argument that matches it, and the trailing int is stored as the kind.
     */
    public InterstitialSupplier(InterstitialCallback interstitialCallback, Interstitial interstitial, com.chartboost.sdk.impl.d_2.a_2 listener, int executor) {
        this.kind = executor;
        this.callback = interstitialCallback;
        this.interstitial = interstitial;
        this.listener = listener;
    }

    @Override // app.callback.OwnerAction
    public final Object invoke() {
        int kind = this.kind;
        InterstitialCallback interstitialCallback = this.callback;
        // Kind 0 calls a; every other value calls b.
        switch (kind) {
            case 0:
                return db_2.a(interstitialCallback, this.interstitial, this.listener);
            default:
                return db_2.b(interstitialCallback, this.interstitial, this.listener);
        }
    }
}
