/*
 * Dialog button handler that resets the payment activity's flow; both type values do the same.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import com.fenrivel.haloswan.ui.PaymentActivity;

public final class PaymentDismissListener implements DialogInterface.OnClickListener {
    public final int type;
    public final PaymentActivity activity;

    public PaymentDismissListener(PaymentActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Every type value reaches resetFlow, so the type changes nothing here.
        switch (this.type) {
            case 0: {
                activity.viewModel.resetFlow();
                break;
            }
            default: {
                activity.viewModel.resetFlow();
            }
        }
    }
}
