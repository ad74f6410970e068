/*
 * Draw listener for the splash screen that posts timeoutRunnable to the activity's handler on the
 * first frame drawn. While pendingCheck stays true, later frames do not post it again.
 */
package app.ui.handlers;

import android.view.ViewTreeObserver;

import com.fenrivel.haloswan.ui.SplashActivity;

public final class SplashDrawListener implements ViewTreeObserver.OnDrawListener {
    public final SplashActivity activity;

    public SplashDrawListener(SplashActivity splashActivity) {
        this.activity = splashActivity;
    }

    @Override
    public final void onDraw() {
        SplashActivity splashActivity = this.activity;
        if (!splashActivity.pendingCheck) {
            splashActivity.pendingCheck = true;
            splashActivity.handler.post(splashActivity.timeoutRunnable);
        }
    }
}
