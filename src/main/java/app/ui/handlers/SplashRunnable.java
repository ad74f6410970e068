/*
 * Runs one splash-screen step on the SplashActivity, chosen by the action code. Action 0 asks to
 * proceed, 1 handles a scheduled hide, 2 marks the window as drawn, 3 navigates to MainActivity, 4
 * starts the ad SDK and any other value refreshes the animation. The steps share the activity's
 * ScreenState flags, which guard the hide and the navigation against repeats.
 */
package app.ui.handlers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.ui.MainActivity;
import com.fenrivel.haloswan.ui.SplashActivity;

import app.ads.AdActivityTracker;
import app.ads.AdInitCallback;
import app.ads.AdPool;
import app.ads.AdSlot;
import app.config.ActionCallback;
import app.teltetor.AppRuntimeHelper;
import app.teltetor.VpnManager;

import handlers.ScreenState;

public final class SplashRunnable implements Runnable {
    public final int action;
    public final SplashActivity activity;

    public SplashRunnable(SplashActivity splashActivity, int i) {
        this.action = i;
        this.activity = splashActivity;
    }

    @Override
    public final void run() {
        int i = this.action;
        SplashActivity splashActivity = this.activity;
        switch (i) {
            case 0:
                splashActivity.requestProceed();
                return;
            case 1:
                // Cleared before any check, so hideScheduled is false after this run whatever the
                // outcome.
                splashActivity.hideScheduled = false;
                // Without window focus, or once the activity is finishing or destroyed, the hide
                // is skipped.
                if (!splashActivity.isFinishing() && !splashActivity.isDestroyed() && splashActivity.hasWindowFocus()) {
                    ScreenState screenState = splashActivity.screenState;
                    // The system splash is left once, and only when not destroyed, resumed and
                    // drawn.
                    if (!screenState.destroyed && !screenState.skipSplash && screenState.resumed && screenState.windowReady) {
                        screenState.skipSplash = true;
                        splashActivity.updateAnimation();
                        return;
                    }
                    return;
                }
                return;
            case 2: {
                int i3 = SplashActivity.DEFAULT_ANIM_STATE;
                // The draw listener is removed before windowReady is set, so later frames do not
                // repeat this.
                splashActivity.removeDrawListener();
                splashActivity.screenState.windowReady = true;
                splashActivity.updateAnimation();
                return;
            }
            case 3: {
                int i5 = SplashActivity.DEFAULT_ANIM_STATE;
                if (!splashActivity.isFinishing() && !splashActivity.isDestroyed()) {
                    ScreenState screenState2 = splashActivity.screenState;
                    if (screenState2.isReady() && screenState2.allowNavigate && !screenState2.navigated) {
                        // navigated is set before anything starts, so a second post of this step
                        // does nothing.
                        screenState2.navigated = true;
                        splashActivity.cancelAnimation();
                        ActionCallback.getInstance();
                        // Count MainActivity instances already on the activity stack
                        int i6 = 0;
                        if (ActionCallback.activityStack != null) {
                            int size = ActionCallback.activityStack.size();
                            while (true) {
                                int size2 = size - 1;
                                if (size2 < 0) {
                                    break;
                                }
                                if (((Activity) ActionCallback.activityStack.get(size2)).getClass().equals(MainActivity.class)) {
                                    i6++;
                                }
                                size = size2;
                            }
                        }
                        // A new MainActivity starts, without animation, only when none is on the
                        // stack; when one is already there, the splash just finishes and no second
                        // copy is made.
                        if (i6 == 0) {
                            splashActivity.startActivity(new Intent(splashActivity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                            // overridePendingTransition(0, 0) also suppresses the window
                            // transition for this start.
                            splashActivity.overridePendingTransition(0, 0);
                        }
                        splashActivity.finish();
                        return;
                    }
                    return;
                }
                return;
            }
            case 4: {
                int i8 = SplashActivity.DEFAULT_ANIM_STATE;
                AppRuntimeHelper.getInitHolder();
                // Ad setup runs only when ads are not yet ready and VpnManager reports the country
                // as not allowed; otherwise this step does nothing.
                if (!AppRuntimeHelper.isAdsReady() && !VpnManager.getInstance().isAllowedCountry()) {
                    AppRuntimeHelper.getInitHolder();
                    AdActivityTracker.getInstance().attach(splashActivity);
                    // AdSlot.instance is created lazily here, with argument 0, if it was not set
                    // before.
                    if (AdSlot.instance == null) {
                        AdSlot.instance = new AdSlot(0);
                    }
                    AdSlot.instance.attach(splashActivity);
                    AdSlot.getDefault().attach(splashActivity);
                    AdPool.getInstance().attach(splashActivity);
                    // first_init_sdk_v7 in devicePrefs reads false when it was never written, and
                    // the same flag goes to both initAdSdk and the callback.
                    boolean firstInit = SwanApplication.appContext.getSharedPreferences("devicePrefs", Context.MODE_PRIVATE).getBoolean("first_init_sdk_v7", false);
                    AppRuntimeHelper.getInitHolder();
                    AppRuntimeHelper.initAdSdk(firstInit, new AdInitCallback(splashActivity, firstInit));
                    return;
                }
                return;
            }
            default: {
                int i10 = SplashActivity.DEFAULT_ANIM_STATE;
                splashActivity.updateAnimation();
                return;
            }
        }
    }
}
