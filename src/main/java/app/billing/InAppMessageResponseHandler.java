/*
 * Handles a Play Billing in-app message result for one request. It acts only while the response
 * still belongs to the PayManager's live client and session. The shared AtomicBoolean, the client
 * reference and requestId together detect whether the request has finished or a newer client
 * generation has replaced it.
 */
package app.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.fenrivel.haloswan.pay.PayManager;
import app.dispatch4.SwitchRunnable;
import events.SuccessCallback;
import app.billing2.Identity;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * In-app message callback. Refreshes purchases when the message updated the subscription status for the
 * still-current request; the completion runnable runs in every case, also when an exception is thrown.
 */
public final class InAppMessageResponseHandler implements InAppMessageResponseListener {
    public final PayManager manager; public final AtomicBoolean finished; public final BillingClient client; public final int requestId;
    public final Identity expectedState; public final SuccessCallback onSuccess; public final SwitchRunnable onFailure;

    public InAppMessageResponseHandler(final PayManager manager, final AtomicBoolean finished, final BillingClient client, final int requestId,
                                       final Identity expectedState, final SuccessCallback onSuccess, final SwitchRunnable onFailure) {
        this.manager = manager;
        this.finished = finished;
        this.client = client;
        this.requestId = requestId;
        this.expectedState = expectedState;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    @Override
    public final void onInAppMessageResponse(final InAppMessageResult result) {
        final PayManager manager = this.manager; final AtomicBoolean finished = this.finished;
        final Identity expectedState = this.expectedState; final SuccessCallback onSuccess = this.onSuccess; final SwitchRunnable onFailure = this.onFailure;
        try {
            // Every condition must hold: not yet finished, the same BillingClient instance, the
            // same generation, an unchanged session identity and response code 1. Otherwise only
            // the finally step runs. For example, after a reconnect clientGeneration changes, so a
            // late callback carrying the old requestId is ignored.
            if (!finished.get() && client == manager.billingClient && requestId == manager.clientGeneration
                    && expectedState.equals(Identity.fromSession()) && result.getResponseCode() == 1) {
                manager.refreshPurchases(true, null);   // 1: the subscription status was updated
                onSuccess.run();
            }
        } finally {
            // On the refresh path this runs after onSuccess. An exception from refreshPurchases
            // skips onSuccess but still reaches this call.
            onFailure.run();
        }
    }
}
