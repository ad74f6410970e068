/*
 * Positive-button handler for two payment dialogs, chosen by type. Type 0 closes the payment flow
 * after a feedback message and picks where to go next; any other type passes a preflight result on
 * to the view model.
 */
package app.ui.handlers;

import android.content.DialogInterface;
import android.content.Intent;

import com.fenrivel.haloswan.ui.MainActivity;
import com.fenrivel.haloswan.ui.PaymentActivity;
import com.fenrivel.haloswan.ui.UserProfileActivity;

import app.billing.PreflightResult;
import app.core.FeedbackState;

public final class PaymentConfirmClickListener implements DialogInterface.OnClickListener {
    public final int type;
    public final PaymentActivity activity;
    public final Object payload;
    public final boolean returnToProfile;

    public PaymentConfirmClickListener(PaymentActivity activity, Object payload, boolean returnToProfile, int type) {
        this.type = type;
        this.activity = activity;
        this.payload = payload;
        this.returnToProfile = returnToProfile;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int type = this.type;
        boolean returnToProfile = this.returnToProfile;
        Object snapshot = this.payload;
        PaymentActivity payload = this.activity;
        switch (type) {
            case 0: {
                FeedbackState snapshot2 = (FeedbackState) snapshot;
                // Nothing happens unless consumeFeedback returns true for this state.
                if (payload.viewModel.consumeFeedback(snapshot2)) {
                    boolean submitted = snapshot2.submitted;
                    // When started with return_to_server_list, the screen only returns its result
                    // to the caller.
                    if (!payload.getIntent().getBooleanExtra("return_to_server_list", false)) {
                        // The profile opens only when returnToProfile is set and the feedback was
                        // submitted; returnToProfile true with submitted false still goes to
                        // MainActivity.
                        if (!returnToProfile || !submitted) {
                            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and closes
                            // the screens above it.
                            payload.startActivity(new Intent(payload, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        } else {
                            UserProfileActivity.start(payload);
                        }
                    }
                    // -1 is RESULT_OK, set in every branch of type 0 before finishing.
                    payload.setResult(-1);
                    payload.finish();
                }
                break;
            }
            default: {
                PreflightResult preflightResult = (PreflightResult) snapshot;
                payload.viewModel.onPreflightResult(payload, preflightResult, returnToProfile);
            }
        }
    }
}
