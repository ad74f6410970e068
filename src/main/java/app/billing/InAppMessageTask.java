/*
 * Asks the billing client to show transactional in-app messages on an activity. It does so only
 * while the session identity, the client generation, client readiness, the activity's lifecycle
 * and a caller-supplied gate all still allow it. A shared AtomicBoolean and a fallback
 * SwitchRunnable are created per run and handed to the InAppMessageResponseHandler. The fallback
 * runs directly whenever the request cannot be started, is rejected, or throws.
 */
package app.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.InAppMessageParams;
import com.fenrivel.haloswan.pay.PayManager;
import com.fenrivel.haloswan.ui.MainActivity;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import app.billing2.Identity;
import app.dispatch4.SwitchRunnable;
import events.SuccessCallback;

public final class InAppMessageTask implements Runnable {
    public final PayManager billing;

    public final SuccessCallback listener;
    public final Identity expectedIdentity;
    /**
     * Compared with billing.clientGeneration, so a task queued for an earlier client only runs the
     * fallback.
     */
    public final int launchId;
    public final Activity activity;
    public final BooleanSupplier canShow;
    public final SuccessCallback callback;

    public InAppMessageTask(
            PayManager billing,
            SuccessCallback listener,
            Identity expectedIdentity,
            int launchId,
            MainActivity activity,
            BooleanSupplier canShow,
            SuccessCallback callback) {
        this.billing = billing;
        this.listener = listener;
        this.expectedIdentity = expectedIdentity;
        this.launchId = launchId;
        this.activity = activity;
        this.canShow = canShow;
        this.callback = callback;
    }

    @Override
    public void run() {
        final Activity activity = this.activity;
        final BooleanSupplier canShow = this.canShow;
        final SuccessCallback callback = this.callback;
        final PayManager billing = this.billing;
        final BillingClient client = billing.billingClient;
        // Starts false and is shared by the fallback and the response handler, so both see one
        // state.
        final AtomicBoolean shown = new AtomicBoolean();

        final SwitchRunnable fallback =  new SwitchRunnable(23, shown, listener);

        final Identity expected = this.expectedIdentity;
        // Runtime exceptions from the client or activity calls are caught so the fallback still
        // runs.
        try {
            // The identity is compared with the live session, so a user switch since scheduling
            // blocks the message, as does a finishing or destroyed activity.
            if (expected != null
                    && expected.equals(Identity.fromSession())
                    && launchId == billing.clientGeneration
                    && client != null
                    && client.isReady()
                    && !activity.isFinishing()
                    && !activity.isDestroyed()
                    && canShow.getAsBoolean()) {
                final InAppMessageParams params = InAppMessageParams.newBuilder()
                        .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)
                        .build();
                final BillingResult startResult = client.showInAppMessages(
                        activity,
                        params,
                        new InAppMessageResponseHandler(
                                billing,
                                shown,
                                client,
                                launchId,
                                expected,
                                callback,
                                fallback));
                // On OK the response handler takes over and the fallback is left to it; any other
                // code runs the fallback at once.
                if (startResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    return;
                }
                fallback.run();
                return;
            }
            fallback.run();
        } catch (RuntimeException err) {
            fallback.run();
        }
    }
}
