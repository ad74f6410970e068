package androidx.media3.ui;

import android.view.View;

import com.fenrivel.haloswan.ui.homeoffer.HomeOfferPresenter;

/**
 * Layout listeners, chosen by kind: 3 watches the main screen's content view for the home-offer
 * presenter, whose banners depend on the space left, and redraws them when its size changes.
 */
public final class k_2 implements View.OnLayoutChangeListener {
    public final Object target;
    public final int kind;

    public k_2(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (kind) {
            case 3:
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    ((HomeOfferPresenter) target).scheduleRefresh();
                }
                return;
            default:
                return;
        }
    }
}
