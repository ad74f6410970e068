/*
 * Puts off a d2_2 call that passes a banner callback, the banner and an a_2 listener, and invoke
 * picks the method from the kind code set in the constructor.
 */
package app.dispatch5;

import com.chartboost.sdk.ads.Banner;
import com.chartboost.sdk.callbacks.BannerCallback;
import com.chartboost.sdk.impl.d2_2;

import app.callback.OwnerAction;

public final class BannerSupplier implements OwnerAction {
    public final int kind;
    public final BannerCallback callback;
    public final Banner banner;
    /**
     * Passed unchanged as the third argument to whichever d2_2 method invoke picks.
     */
    public final com.chartboost.sdk.impl.d_2.a_2 listener;

    public BannerSupplier(BannerCallback bannerCallback, Banner banner, com.chartboost.sdk.impl.d_2.a_2 listener, int executor) {
        this.kind = executor;
        this.callback = bannerCallback;
        this.banner = banner;
        this.listener = listener;
    }

    @Override // app.callback.OwnerAction
    public final Object invoke() {
        int kind = this.kind;
        BannerCallback bannerCallback = this.callback;
        // Only kind 0 goes to b; any other value goes to a.
        switch (kind) {
            case 0:
                return d2_2.b(bannerCallback, this.banner, this.listener);
            default:
                return d2_2.a(bannerCallback, this.banner, this.listener);
        }
    }
}
