/*
 * Holds an ad, its callback, a placement string and an e_2 listener so that one OwnerAction can
 * later pass all four to a static method of e_2, with the stored kind code choosing which one.
 */
package app.dispatch5;

import com.chartboost.sdk.ads.Ad;
import com.chartboost.sdk.callbacks.AdCallback;

import app.callback.OwnerAction;

public final class AdSupplier implements OwnerAction {
    /**
     * invoke uses this code: 0 calls e_2.b, and every other value, negatives included, goes to
     * e_2.a.
     */
    public final int kind;
    public final Ad ad;
    public final AdCallback callback;
    public final String placement;
    public final com.chartboost.sdk.impl.e_2 listener;

    public AdSupplier(Ad ad, AdCallback adCallback, String str, com.chartboost.sdk.impl.e_2 listener, int executor) {
        this.kind = executor;
        this.ad = ad;
        this.callback = adCallback;
        this.placement = str;
        this.listener = listener;
    }

    @Override // app.callback.OwnerAction
    public final Object invoke() {
        int kind = this.kind;
        Ad ad = this.ad;
        switch (kind) {
            case 0:
                return com.chartboost.sdk.impl.e_2.b(ad, this.callback, this.placement, this.listener);
            default:
                return com.chartboost.sdk.impl.e_2.a(ad, this.callback, this.placement, this.listener);
        }
    }
}
