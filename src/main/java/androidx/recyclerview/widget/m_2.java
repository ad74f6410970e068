package androidx.recyclerview.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.fenrivel.haloswan.ui.SplashActivity;

import handlers.ScreenState;

/**
 * End listener of the splash logo bounce. The first end opens the one ad attempt; an end after
 * requestProceed asked to navigate marks the splash as proceeded. Every end re-runs
 * updateAnimation, which starts the bounce again while the splash waits.
 */
public final class m_2 extends AnimatorListenerAdapter {
    public final SplashActivity activity;
    public boolean ended;

    public m_2(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        SplashActivity splashActivity = this.activity;
        if (splashActivity.isFinishing() || splashActivity.isDestroyed()) return;
        ScreenState state = splashActivity.screenState;
        if (splashActivity.navigateAfterDraw) {
            state.proceeded = true;
        } else if (!ended) {
            splashActivity.awaitingAdLoad = true;
        }
        ended = true;
        splashActivity.updateAnimation();
    }
}
