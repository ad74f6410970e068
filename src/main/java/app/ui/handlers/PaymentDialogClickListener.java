/*
 * Dialog button handler over a FeedbackState: types 0 and 1 only consume it through the view
 * model, and any other type also calls onTierSelected with null, but only when consumeFeedback
 * returns true.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import com.fenrivel.haloswan.ui.PaymentActivity;

import app.core.FeedbackState;

public final class PaymentDialogClickListener implements DialogInterface.OnClickListener {
    public final int type;
    public final PaymentActivity activity;
    public final FeedbackState purchase;

    public PaymentDialogClickListener(PaymentActivity activity, FeedbackState purchase, int type) {
        this.type = type;
        this.activity = activity;
        this.purchase = purchase;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.type) {
            case 0: {
                FeedbackState purchase = this.purchase;
                activity.viewModel.consumeFeedback(purchase);
                break;
            }
            case 1: {
                FeedbackState purchase = this.purchase;
                activity.viewModel.consumeFeedback(purchase);
                break;
            }
            default: {
                FeedbackState snapshot = this.purchase;
                PaymentActivity activity = this.activity;
                // The return value gates the tier call, so a false result from consumeFeedback
                // leaves onTierSelected uncalled.
                if (activity.viewModel.consumeFeedback(snapshot)) {
                    activity.onTierSelected(null);
                }
            }
        }
    }
}
