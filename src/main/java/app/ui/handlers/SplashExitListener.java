package app.ui.handlers;

import android.view.View;
import android.window.SplashScreen;
import android.window.SplashScreenView;

import com.fenrivel.haloswan.ui.SplashActivity;

import handlers.ScreenState;

public final class SplashExitListener implements SplashScreen.OnExitAnimationListener {
    public final SplashActivity activity;

    public SplashExitListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSplashScreenExit(SplashScreenView splashView) {
        SplashActivity activity = this.activity;
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            ScreenState screenState = activity.screenState;
            // Align only while the activity's own animation has neither started nor already
            // taken over.
            if (!screenState.animating && !screenState.skipSplash) {
                View iconView = splashView.getIconView();
                if (iconView != null) {
                    // Center the logo on the system splash icon so the hand-over is seamless.
                    int[] iconLocation = new int[2];
                    int[] logoLocation = new int[2];
                    iconView.getLocationOnScreen(iconLocation);
                    activity.logoView.getLocationOnScreen(logoLocation);
                    // Example: icon at x=100 and width 200 has centre 200; a logo at x=150 and
                    // width 100 gets 200 - 150 - 50 = 0.
                    activity.logoView.setTranslationX((((float) iconLocation[0]) + (iconView.getWidth() / 2.0f)) - ((float) logoLocation[0]) - (((float) activity.logoView.getWidth()) / 2.0f));
                    activity.logoView.setTranslationY((((float) iconLocation[1]) + (iconView.getHeight() / 2.0f)) - ((float) logoLocation[1]) - (((float) activity.logoView.getHeight()) / 2.0f));
                }
            }
        }
        // Runs even when the activity is finishing, so the system view is always removed and the
        // scheduled hide cannot fire later.
        splashView.remove();
        activity.handler.removeCallbacks(activity.hideRunnable);
        activity.hideScheduled = false;
        ScreenState screenState = activity.screenState;
        // A started animation is left unchanged; the exit is recorded only while the animation is
        // still pending.
        if (!screenState.animating) {
            screenState.skipSplash = true;
        }

        activity.updateAnimation();
    }
}
