/*
 * Puts off a d2_2 call that takes a banner callback and the banner, and the kind code picks one of
 * three static methods when invoke runs.
 */
package app.dispatch5;

import com.chartboost.sdk.ads.Banner;
import com.chartboost.sdk.callbacks.BannerCallback;
import com.chartboost.sdk.impl.d2_2;

import app.callback.OwnerAction;

public final class BannerCallbackSupplier implements OwnerAction {
    public final int kind;
    public final BannerCallback callback;
    public final Banner banner;

    public BannerCallbackSupplier(BannerCallback bannerCallback, Banner banner, int executor) {
        this.kind = executor;
        this.callback = bannerCallback;
        this.banner = banner;
    }

    @Override // app.callback.OwnerAction
    public final Object invoke() {
        int kind = this.kind;
        BannerCallback bannerCallback = this.callback;
        // Kind 0 goes to b and kind 1 goes to c; every other value, for example 2 or -1, goes to
        // a.
        switch (kind) {
            case 0:
                return d2_2.b(bannerCallback, this.banner);
            case 1:
                return d2_2.c(bannerCallback, this.banner);
            default:
                return d2_2.a(bannerCallback, this.banner);
        }
    }
}
