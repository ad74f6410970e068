/*
 * Shrinks the text only as far as needed for the widest unbreakable segment to fit the available
 * width, always measuring from the size callers requested. The setTextSize override records that
 * requested size, and the resizing flag keeps onMeasure's own changes from overwriting it.
 */
package com.fenrivel.haloswan.views;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import java.text.BreakIterator;

/** Reduces whole-word labels only as far as needed and never breaks inside a word. */
public final class WordFitTextView extends AppCompatTextView {
    /**
     * The caller-requested size in px, used as the starting point of every fit calculation.
     */
    public float baseTextSize;
    public boolean resizing;

    public WordFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        baseTextSize = getTextSize();
    }

    @Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (width > 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && baseTextSize > 0f) {
            TextPaint measuringPaint = new TextPaint(getPaint());
            measuringPaint.setTextSize(baseTextSize);
            String label = getText().toString();
            // Line-break segments for the text locale are the units that must not be split, so the
            // widest one sets the limit.
            BreakIterator segments = BreakIterator.getLineInstance(getTextLocale());
            segments.setText(label);
            float widestSegment = 0f;
            for (int start = segments.first(), end = segments.next(); end != BreakIterator.DONE;
                 start = end, end = segments.next()) {
                String segment = label.substring(start, end).trim();
                widestSegment = Math.max(widestSegment, measuringPaint.measureText(segment));
            }
            // For example, a base of 40 px, a widest segment of 250 px and a width of 200 px give
            // 40 * 199 / 250 = 31.84 px.
            float measuredTextSize = widestSegment > width
                    ? baseTextSize * (width - 1f) / widestSegment
                    : baseTextSize;
            // The 0.25 px tolerance skips resizing for negligible differences.
            if (Math.abs(measuredTextSize - getTextSize()) > 0.25f) {
                resizing = true;
                super.setTextSize(TypedValue.COMPLEX_UNIT_PX, measuredTextSize);
                resizing = false;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override public final void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        if (!resizing) baseTextSize = getTextSize();
    }
}
