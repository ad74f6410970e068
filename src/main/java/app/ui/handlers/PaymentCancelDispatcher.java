/*
 * Cancel handler chosen by type: 0 to 2 reset the payment activity's flow, and any other value
 * answers a WebView JavaScript dialog as cancelled.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.webkit.JsResult;

import com.fenrivel.haloswan.ui.PaymentActivity;

public final class PaymentCancelDispatcher implements DialogInterface.OnCancelListener {
    public final int type;
    /**
     * Either a PaymentActivity or a JsResult; the type must match the target's class or the cast
     * throws.
     */
    public final Object target;

    public PaymentCancelDispatcher(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        switch (this.type) {
            case 0:
                ((PaymentActivity)target).viewModel.resetFlow();
                return;
            case 1:
                ((PaymentActivity)target).viewModel.resetFlow();
                return;
            case 2:
                ((PaymentActivity)target).viewModel.resetFlow();
                return;
            default:
                ((JsResult)target).cancel();
        }
    }
}
