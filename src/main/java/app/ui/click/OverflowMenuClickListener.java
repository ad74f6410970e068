package app.ui.click;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.view.KeyEvent;
import android.view.View;

import popups.AdCallback2;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.overflow.OverflowLinearLayout;
import com.fenrivel.haloswan.ui.PaymentActivity;
import com.fenrivel.haloswan.views.SubscriptionPlanOption;

import app.ui.handlers.SubscriptionState;

import labels.ServerMatcher;

import java.util.LinkedHashSet;

import menus.MenuBuilder;
import menus.MenuCallback;
import menus.MenuItemImpl;
import menus.MenuPopupHelper;

/**
 * Handles two unrelated clicks chosen by kind. Kind 0 rebuilds and shows a popup menu from an
 * OverflowLinearLayout's overflowed children. Any other kind selects a subscription plan on a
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
            case 0:
                OverflowLinearLayout layout = (OverflowLinearLayout) target;
                AdCallback2 adCallback2 = (AdCallback2) payload;
                int i = OverflowLinearLayout.e;
                MenuBuilder menu = (MenuBuilder) adCallback2.menu;
                // The menu is cleared first so that repeated clicks rebuild it instead of
                // appending duplicate items.
                menu.clear();
                MenuPopupHelper popup = (MenuPopupHelper) adCallback2.popupHelper;
                popup.h = true;
                MenuCallback callback = popup.j;
                if (callback != null) {
                    callback.setShowIcons(true);
                }
                // The views come from a LinkedHashSet, so menu items follow the order in which
                // views were added to it.
                for (View view2 : (LinkedHashSet<View>)layout.d) {
                    OverflowLinearLayout.LayoutParams layoutParams = (OverflowLinearLayout.LayoutParams) view2.getLayoutParams();
                    CharSequence title = ServerMatcher.menuTitle(view2, layoutParams.b);
                    MenuItemImpl toolMenuItemImpl = menu.a(0, 0, 0, title);
                    Drawable drawable = layoutParams.a;
                    if (drawable != null) {
                        // The inset applies to the left and right only, with the same value on
                        // both sides; top and bottom stay 0.
                        toolMenuItemImpl.setIcon(new InsetDrawable(drawable, this.iconInset, 0, this.iconInset, 0));
                    }
                    if (view2 instanceof MaterialButton) {
                        MaterialButton materialButton = (MaterialButton) view2;
                        // Checkable state and check mark are copied only from MaterialButton
                        // children; other views give plain items.
                        toolMenuItemImpl.setCheckable(materialButton.k());
                        toolMenuItemImpl.setChecked(materialButton.w);
                    }
                    toolMenuItemImpl.setEnabled(view2.isEnabled());
                    // Each item keeps its own listener bound to the view it mirrors, so a menu
                    // click reaches that exact view.
                    toolMenuItemImpl.q = new MenuItemClickListener(view2, toolMenuItemImpl);
                }
                // The popup is opened through d() only when b() returns false, and a null f
                // throws, as the message states.
                if (!popup.b()) {
                    if (popup.f == null) {
                        throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
                    }
                    popup.d(0, 0, false, false);
                    return;
                }
                return;
            default:
                PaymentActivity activity = (PaymentActivity) target;
                View planOption = (SubscriptionPlanOption) payload;
                int i2 = PaymentActivity.initToken;
                activity.getClass();
                // A disabled plan option ignores the click. Otherwise the plan is stored before
                // applyState re-renders from the current subscription state.
                if (planOption.isEnabled()) {
                    activity.selectedPlan = this.iconInset;
                    activity.applyState((SubscriptionState) activity.viewModel.subscriptionState.getValue());
                    return;
                }
                return;
        }
    }
}
