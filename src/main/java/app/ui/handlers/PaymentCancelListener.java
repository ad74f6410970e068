/*
 * Cancelling the dialog, for example with Back or a touch outside, consumes its FeedbackState
 * through the view model just as a button press would.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import com.fenrivel.haloswan.ui.PaymentActivity;

import app.core.FeedbackState;

public final class PaymentCancelListener implements DialogInterface.OnCancelListener {
    public final PaymentActivity activity;
    public final FeedbackState purchase;

    public PaymentCancelListener(PaymentActivity activity, FeedbackState purchase) {
        this.activity = activity;
        this.purchase = purchase;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        FeedbackState snapshot = this.purchase;
        activity.viewModel.consumeFeedback(snapshot);
    }
}
