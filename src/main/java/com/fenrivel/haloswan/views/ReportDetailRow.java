/*
 * Lays out its TextView children side by side or stacked, deciding again on every measure pass
 * from the font scale and the available width in dp. It then rewrites each child's layout params
 * before the normal LinearLayout measurement.
 */
package com.fenrivel.haloswan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Stacks report details vertically when the width is narrow or the font scale is large. */
public final class ReportDetailRow extends LinearLayout {
    public ReportDetailRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Width is converted to dp first. At density 2.0, 560 px is 280 dp and stacks, while 600
        // px is 300 dp and stays horizontal.
        boolean stack = getResources().getConfiguration().fontScale >= 1.3f
                || MeasureSpec.getSize(widthMeasureSpec) / density <= 280f;
        if (getOrientation() != (stack ? VERTICAL : HORIZONTAL)) setOrientation(stack ? VERTICAL : HORIZONTAL);

        for (int i = 0; i < getChildCount(); i++) {
            TextView child = (TextView) getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            params.width = stack ? LayoutParams.MATCH_PARENT : 0;
            // Side by side, the widths come from weights, so with two children the first gets one
            // third and the second two thirds.
            params.weight = stack ? 0f : (i == 0 ? 1f : 2f);
            params.setMarginEnd(stack || i != 0 ? 0 : Math.round(20f * density));
            params.topMargin = stack && i == 1 ? Math.round(6f * density) : 0;
            child.setGravity(stack || i == 0 ? Gravity.START : Gravity.END);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
