/*
 * One object serves the payment screen as both a LiveData observer and an activity-result
 * callback.
 */
package app.ui.handlers;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.lifecycle.Observer;

import com.fenrivel.haloswan.ui.PaymentActivity;

public final class PaymentCallbacks implements ActivityResultCallback, Observer {
    public final PaymentActivity activity;

    public PaymentCallbacks(PaymentActivity paymentActivity) {
        this.activity = paymentActivity;
    }

    @Override
    public void onChanged(Object obj) {
        // Each emitted SubscriptionState is applied to the activity as it is.
        SubscriptionState subscriptionState = (SubscriptionState) obj;
        int i = PaymentActivity.SCREEN_STATE;
        this.activity.applyState(subscriptionState);
    }

    @Override
    public void onActivityResult(Object obj) {
        ActivityResult activityResult = (ActivityResult) obj;
        SubscriptionViewModel2 subscriptionViewModel2 = this.activity.viewModel;
        if (subscriptionViewModel2 != null) {
            // Only RESULT_OK (-1) counts as success; if there is no viewModel yet, the result is
            // dropped.
            subscriptionViewModel2.applyTierResult(activityResult.getResultCode() == -1);
        }
    }
}
