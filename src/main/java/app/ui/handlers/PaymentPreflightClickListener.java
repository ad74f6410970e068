/*
 * Button handler for a preflight dialog over one PreflightResult: types 0 and 2 select the
 * result's tier, while 1 and any other value hand the whole result back to the activity with true
 * as the second argument.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import com.fenrivel.haloswan.ui.PaymentActivity;

import app.billing.PreflightResult;

public final class PaymentPreflightClickListener implements DialogInterface.OnClickListener {
    public final int type;
    public final PaymentActivity activity;
    public final PreflightResult result;

    public PaymentPreflightClickListener(PaymentActivity activity, PreflightResult result, int type) {
        this.type = type;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int type = this.type;
        PreflightResult result = this.result;
        PaymentActivity activity = this.activity;
        switch (type) {
            case 0: {
                // Only result.tier is read here; the rest of the result is ignored.
                activity.onTierSelected(result.tier);
                return;
            }
            case 1: {
                activity.handlePreflightResult(result, true);
                return;
            }
            case 2: {
                activity.onTierSelected(result.tier);
                return;
            }
            default: {
                activity.handlePreflightResult(result, true);
                return;
            }
        }
    }
}
