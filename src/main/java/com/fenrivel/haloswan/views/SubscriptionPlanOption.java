/*
 * Acts as one checkable, radio-button-like plan row whose inflated children are hidden from
 * accessibility, so the spoken label comes only from the root's content description. Callers set
 * description and call setCurrentPlan, which rebuilds that label. Each measure pass measures text
 * widths to decide whether the price drops below the name and whether the equivalent and savings
 * labels stack, then defers to LinearLayout. The checked flag drives both the drawable state and
 * the accessibility node.
 */
package com.fenrivel.haloswan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrivel.haloswan.R;

/** Checkable plan-option root whose visible content is never the focus target. */
public final class SubscriptionPlanOption extends LinearLayout implements Checkable {
    /**
     * Merged into the drawable state while checked, so selectors can style the checked row.
     */
    public static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    public final LinearLayout headerRow;
    public final TextView nameView;
    public final LinearLayout priceRow;
    public final TextView amountView;
    public final TextView periodView;
    public final LinearLayout valueRow;
    public final TextView equivalentView;
    public final TextView savingsView;
    public final TextView billingView;
    public final TextView promotionView;
    public final TextView currentView;
    /**
     * This is the base spoken label. Assigning it alone does not change the content description
     * until updateDescription runs.
     */
    public String description = "";
    public boolean checked;

    /** Inflates the plan content and hides its children from accessibility. */
    public SubscriptionPlanOption(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        setFocusable(true);

        // Attaching to this view makes the inflated views its children, which the lookups below
        // and the accessibility loop rely on.
        LayoutInflater.from(context).inflate(R.layout.subscription_plan_content, this, true);
        headerRow = (LinearLayout) findViewById(R.id.planHeader);
        priceRow = (LinearLayout) findViewById(R.id.planPrice);
        valueRow = (LinearLayout) findViewById(R.id.planValueRow);
        nameView = findViewById(R.id.planName);
        amountView = findViewById(R.id.planAmount);
        periodView = findViewById(R.id.planPeriod);
        billingView = findViewById(R.id.planBilling);
        promotionView = findViewById(R.id.planPromotion);
        currentView = findViewById(R.id.planCurrent);
        equivalentView = findViewById(R.id.planEquivalent);
        savingsView = findViewById(R.id.planSavings);

        // Hides each direct child and its descendants from accessibility services, so the row is
        // announced once through its own description.
        for (int i = 0; i < getChildCount(); ++i) {
            getChildAt(i).setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    public void setCurrentPlan(boolean current) {
        currentView.setVisibility(current ? VISIBLE : GONE);
        updateDescription();
    }

    /**
     * With description "Yearly" and currentView visible, the result is "Yearly. " followed by
     * currentView's text. When currentView is hidden, the result is just "Yearly".
     */
    public final void updateDescription() {
        setContentDescription(description + (currentView.getVisibility() == VISIBLE
                ? ". " + currentView.getText()
                : ""));
    }

    @Override public final boolean isChecked() {
        return checked;
    }

    @Override public void setChecked(boolean checked) {
        // Returning early on an unchanged value avoids redundant drawable refreshes and
        // accessibility events.
        if (this.checked == checked) return;
        this.checked = checked;
        refreshDrawableState();
        sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
    }

    @Override public final void toggle() {
        setChecked(!checked);
    }

    @Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reserves 36 dp beyond the padding. For example, 400 px wide with 16 px padding on each
        // side at density 2 leaves 400 - 32 - 72 = 296 px.
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight()
                - Math.round(36f * getResources().getDisplayMetrics().density);
        // The price moves under the name only when the amount is visible and both texts plus a 12
        // dp gap exceed the available width.
        boolean priceBelowName = amountView.getVisibility() == VISIBLE
                && nameView.getPaint().measureText(nameView.getText().toString())
                + amountView.getPaint().measureText(amountView.getText().toString())
                + 12f * getResources().getDisplayMetrics().density > availableWidth;
        // Params are rewritten only when the orientation flips, so repeated passes with the same
        // outcome issue no new layout params.
        if (headerRow.getOrientation() != (priceBelowName ? VERTICAL : HORIZONTAL)) {
            headerRow.setOrientation(priceBelowName ? VERTICAL : HORIZONTAL);
            LayoutParams nameParams = (LayoutParams) nameView.getLayoutParams();
            nameParams.width = priceBelowName ? LayoutParams.MATCH_PARENT : 0;
            nameParams.weight = priceBelowName ? 0f : 1f;
            nameParams.setMarginEnd(priceBelowName ? 0 : Math.round(12f * getResources().getDisplayMetrics().density));
            nameView.setLayoutParams(nameParams);
            LayoutParams priceParams = (LayoutParams) priceRow.getLayoutParams();
            priceParams.width = priceBelowName ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;
            priceParams.topMargin = priceBelowName ? Math.round(4f * getResources().getDisplayMetrics().density) : 0;
            priceRow.setLayoutParams(priceParams);
            priceRow.setGravity(priceBelowName ? Gravity.START : Gravity.END);
            for (TextView view : new TextView[]{amountView, periodView}) {
                LayoutParams params = (LayoutParams) view.getLayoutParams();
                params.width = priceBelowName ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;
                view.setLayoutParams(params);
            }
            amountView.setGravity(priceBelowName ? Gravity.START : Gravity.END);
            periodView.setGravity(priceBelowName ? Gravity.START : Gravity.END);
        }

        // Stacking requires both labels to be visible and their widths plus a 24 dp gap to exceed
        // the available width. Unlike the header, these params are reapplied on every pass.
        boolean stackValues = equivalentView.getVisibility() == VISIBLE
                && savingsView.getVisibility() == VISIBLE
                && equivalentView.getPaint().measureText(equivalentView.getText().toString())
                + savingsView.getPaint().measureText(savingsView.getText().toString())
                + 24f * getResources().getDisplayMetrics().density > availableWidth;
        valueRow.setOrientation(stackValues ? VERTICAL : HORIZONTAL);
        LayoutParams equivalentParams = (LayoutParams) equivalentView.getLayoutParams();
        equivalentParams.width = stackValues ? LayoutParams.MATCH_PARENT : 0;
        equivalentParams.weight = stackValues ? 0f : 1f;
        equivalentView.setLayoutParams(equivalentParams);
        LayoutParams savingsParams = (LayoutParams) savingsView.getLayoutParams();
        // The start margin separates savings from the equivalent text only when they sit side by
        // side and the equivalent is not GONE.
        savingsParams.setMarginStart(!stackValues && equivalentView.getVisibility() != GONE
                ? Math.round(12f * getResources().getDisplayMetrics().density) : 0);
        savingsParams.topMargin = stackValues ? Math.round(6f * getResources().getDisplayMetrics().density) : 0;
        if (stackValues) {
            // When stacked, savings is sized to its text plus padding, clamped to
            // 0..availableWidth. For example, 150.2 px of text with 16 px padding gives ceil 151 +
            // 16 = 167 px.
            int contentWidth = Math.max(0, Math.min(availableWidth,
                    (int) Math.ceil(savingsView.getPaint().measureText(savingsView.getText().toString()))
                            + savingsView.getPaddingLeft() + savingsView.getPaddingRight()));
            savingsParams.width = contentWidth;
        } else {
            savingsParams.width = LayoutParams.WRAP_CONTENT;
        }
        savingsView.setLayoutParams(savingsParams);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override public final int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so mergeDrawableStates has room for state_checked.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) mergeDrawableStates(state, CHECKED_STATE_SET);
        return state;
    }

    @Override public final void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Reported as a RadioButton so accessibility services announce it as a selectable option
        // with a checked state.
        info.setClassName("android.widget.RadioButton");
        info.setCheckable(true);
        info.setChecked(checked);
    }
}
