/*
 * Acts on ad-flow events according to mode. In mode 2 an event releases the splash screens held by
 * the runtime's init holder. On resume, the holder's entries are touched for any mode outside 0 to
 * 3.
 */
package app.ads;

import java.util.ArrayList;

import app.ads2.AdBaseView;
import app.base2.ExceptionLogger;
import app.teltetor.AppRuntimeHelper;
import app.ui.handlers.SplashActivityHolder;
import app.util.AppUtils;

public final class ListRefreshStep extends AppUtils {

    public final int mode;

    private void onPrepare(AdBaseView adView) {}

    private void onBegin() {}

    private void onEnd() {}

    private void onCleanup() {}

    private void onReset() {}

    /**
     * The mode is fixed at construction and picks the branch in both onEvent and onResume.
     */
    public ListRefreshStep(int i) {
        mode = i;
    }

    @Override
    public void onEvent(AdBaseView adView) {
        switch (mode) {
            case 2:
                // A null listener list means no splash screen is held, so the event is dropped;
                // otherwise each SplashActivityHolder's activity is asked to proceed, in list
                // order.
                ArrayList list = (ArrayList) AppRuntimeHelper.getInitHolder().listeners;
                if (list != null) {
                    list.size();
                    int i = ExceptionLogger.DEFAULT_LEVEL;
                    for (int i2 = 0; i2 < list.size(); i2++) {
                        ((SplashActivityHolder) list.get(i2)).activity.requestProceed();
                    }
                    break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * An app-open ad of this step's slot was dismissed: handled as an event, so in mode 2 the held
     * splash screens move on.
     */
    public final void onAdDismissed(AdBaseView adView) {
        onEvent(adView);
    }

    @Override
    public final void onResume() {
        // Modes 0 to 3 do nothing on resume; mode 4 and the default branch take the same action.
        switch (mode) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                AppRuntimeHelper.getInitHolder().touchEntries();
                return;
            default:
                AppRuntimeHelper.getInitHolder().touchEntries();
                return;
        }
    }
}
