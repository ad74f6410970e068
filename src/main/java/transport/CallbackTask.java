package transport;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;

import app.billing.HomeOfferLauncher;
import app.billing.ProductLaunchTask;

import constants.ScheduleConstants;

import events.EventRecord;

import legacyplayer.ListenerV1;
import legacyplayer.MediaPeriodInfo;

import listeners.Callback;

import model.ExecutionContext;

import playback.PlaybackEvent;

import player.PlayerListener;
import player.PlayerPosition;

import app.teltetor.AppRuntimeHelper;

import sync.Task2;

/**
 * One class serves several callbacks. The types held in target and payload depend on which
 * interface method is invoked and on mode.
 */
public final class CallbackTask implements Task2, Callback, ProductDetailsResponseListener, PlaybackEvent {

    public final int mode;

    public final int index;

    public final Object target;

    public final Object payload;

    /**
     * Both constructors store the same four values; only the parameter order differs.
     */
    public CallbackTask(int n, Object obj, Object arg, int mode) {
        this.mode = mode;
        index = n;
        target = obj;
        payload = arg;
    }

    public CallbackTask(Object target, Object payload, int n, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
        index = n;
    }

    @Override
    public Object call() {
        // As a task, this reschedules the upload of payload and passes on one more than index.
        ExecutionContext context = (ExecutionContext) target;
        EventRecord record = (EventRecord) payload;
        ((AppRuntimeHelper) context.workScheduler).scheduleUpload(record, index + 1, false);
        return null;
    }

    @Override
    public void invoke(Object o) {
        int switchValue = mode;
        Object second = payload;
        Object first = target;
        int m = index;
        // Mode 1 serves ListenerV1 with MediaPeriodInfo, and every other mode serves
        // PlayerListener with PlayerPosition. Each listener gets the single-argument overload
        // before the three-argument one.
        switch (switchValue) {
            default:
                PlayerPosition oldPosition = (PlayerPosition) first;
                PlayerPosition newPosition = (PlayerPosition) second;
                PlayerListener playerListener = (PlayerListener) o;
                int i = ScheduleConstants.DEFAULT_VALUE;
                playerListener.onPositionDiscontinuity(m);
                playerListener.onPositionDiscontinuity(oldPosition, newPosition, m);
                break;
            case 1:
                MediaPeriodInfo oldPeriod = (MediaPeriodInfo) first;
                MediaPeriodInfo newPeriod = (MediaPeriodInfo) second;
                ListenerV1 listenerV1 = (ListenerV1) o;
                listenerV1.onPositionDiscontinuity(m);
                listenerV1.onPositionDiscontinuity(oldPeriod, newPeriod, m);
                break;
        }
    }

    @Override
    public void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult res) {
        HomeOfferLauncher launcher = (HomeOfferLauncher) target;
        BillingClient client = (BillingClient) payload;
        // Posting to the main handler runs the launch on that handler's thread rather than on the
        // thread that delivered the response.
        launcher.billing.mainHandler.post(new ProductLaunchTask(launcher, client, index, result, res));
    }
}
