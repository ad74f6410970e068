/*
 * Adapts ad and splash events to two kinds of target. Kinds 0 to 2 wrap an AdBaseView and, on
 * onResume, post a Tally whose count is that view's adType to the default EventBus. Kind 3 wraps a
 * SplashActivity and asks it to proceed on onEvent, onStart and onStop.
 */
package app.ads;

import com.fenrivel.haloswan.ui.SplashActivity;

import app.ads2.AdBaseView;
import app.base2.ExceptionLogger;
import app.util.AppUtils;
import org.greenrobot.eventbus.EventBus;
import pay.model.Tally;

public final class SplashFlowStep extends AppUtils {

    public final int kind;
    public final Object target;

    private void onPreload(AdBaseView adView) {}

    private void onPreRender(AdBaseView adView) {}

    private void onPostRender(AdBaseView adView) {}

     /**
      * The AdManager argument is not stored; only the view and the given kind are kept, and
      * onResume posts only for kinds 0 to 2.
      */
     public SplashFlowStep(AdManager adManager, AdBaseView adView, int i) {
        kind = i;
        target = adView;
    }

     public SplashFlowStep(SplashActivity splashActivity) {
        kind = 3;
        target = splashActivity;
    }

    @Override
    public final void onEvent(AdBaseView adView) {
        // Kinds 0 to 2 ignore the event; every other kind casts target to SplashActivity, so it
        // relies on the SplashActivity constructor having set it.
        switch (kind) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                break;
            default:
                ((SplashActivity) target).requestProceed();
                break;
        }
    }

    @Override
    public void onStart() {
        switch (kind) {
            case 3:
                ((SplashActivity) target).requestProceed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onStop() {
        switch (kind) {
            case 3:
                ((SplashActivity) target).requestProceed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        switch (kind) {
            case 3:
                int i = ExceptionLogger.DEFAULT_LEVEL;
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        switch (kind) {
            case 0:
                // The three branches are identical, so the posted Tally does not tell kinds 0 to 2
                // apart.
                int i = ((AdBaseView) target).adType;
                Tally tally = new Tally();
                tally.count = i;
                EventBus.getDefault().post(tally);
                return;
            case 1:
                int i2 = ((AdBaseView) target).adType;
                Tally tally2 = new Tally();
                tally2.count = i2;
                EventBus.getDefault().post(tally2);
                return;
            case 2:
                int i3 = ((AdBaseView) target).adType;
                Tally tally3 = new Tally();
                tally3.count = i3;
                EventBus.getDefault().post(tally3);
                return;
            default:
                break;
        }
    }
}
