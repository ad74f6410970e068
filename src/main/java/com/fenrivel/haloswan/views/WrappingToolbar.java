/*
 * Finds the child TextView whose text equals the current title and removes its single-line,
 * max-lines and ellipsize limits. This runs after each setTitle and again before each measure
 * pass, so a title view present at measure time is also covered.
 */
package com.fenrivel.haloswan.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

/** Lets the title wrap over several lines instead of being ellipsized on one line. */
public final class WrappingToolbar extends Toolbar {
    public WrappingToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        wrapTitle();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override public void setTitle(CharSequence title) {
        super.setTitle(title);
        wrapTitle();
    }

    public final void wrapTitle() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof TextView)) continue;
            TextView title = (TextView) child;
            // Matching on text picks the title out among the toolbar's children, so any other
            // child TextView with identical text would also be changed.
            if (!TextUtils.equals(title.getText(), getTitle())) continue;
            // Setters run only when some limit is still set, so repeated measure passes do no
            // extra work.
            if (title.getMaxLines() != Integer.MAX_VALUE || title.getEllipsize() != null) {
                title.setSingleLine(false);
                title.setMaxLines(Integer.MAX_VALUE);
                title.setEllipsize(null);
            }
        }
    }
}
