package app.ui.click;

import android.view.KeyEvent;
import android.view.View;

import com.fenrivel.haloswan.ui.PaymentActivity;
import com.fenrivel.haloswan.views.SubscriptionPlanOption;

import app.ui.handlers.SubscriptionState;

/**
 * Handles clicks chosen by kind. (Kind 0, the popup menu of an OverflowLinearLayout, stands in
 * leftout/app/ui/click/OverflowMenuClickListener.java.) Any other kind selects a subscription plan on a
 * PaymentActivity. target and payload must match the kind, or the casts throw ClassCastException
 * on the first click.
 */
public final class OverflowMenuClickListener implements View.OnClickListener {
    public final KeyEvent.Callback target;
    public final Object payload;
    public final int iconInset;
    public final int kind;

    /**
     * When kind is not 0, iconInset carries the plan index stored as selectedPlan, not an inset.
     */
    public OverflowMenuClickListener(KeyEvent.Callback target, Object payload, int iconInset, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.iconInset = iconInset;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        Object payload = this.payload;
        KeyEvent.Callback target = this.target;
        switch (kind) {
            default:
                PaymentActivity activity = (PaymentActivity) target;
                View planOption = (SubscriptionPlanOption) payload;
                int i2 = PaymentActivity.SCREEN_STATE;
                activity.getClass();
                // A disabled plan option ignores the click. Otherwise the plan is stored before
                // applyState re-renders from the current subscription state.
                if (planOption.isEnabled()) {
                    activity.selectedPlan = this.iconInset;
                    activity.applyState((SubscriptionState) activity.viewModel.stateLiveData.getValue());
                    return;
                }
                return;
        }
    }
}
