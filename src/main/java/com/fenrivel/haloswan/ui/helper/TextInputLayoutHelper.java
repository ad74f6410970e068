/*
 * A TextInputLayout that, when its styled attribute supplies text, builds a hidden horizontal row
 * holding a small secondary-colored TextView and places it in the layout. When an EditText is
 * added, it gets a text-change listener built from a2_2. If the row exists, it also gets a focus
 * listener built from c2_2, and the row copies its side padding. setError repositions the row, and
 * setHelperText writes into the row's text view instead of the Material helper text.
 */
package com.fenrivel.haloswan.ui.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.a2_2;
import androidx.appcompat.widget.c2_2;

import com.fenrivel.haloswan.R;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Adds an optional helper-text row under the field. It is created only when the
 * TextInputLayoutHelper helperText attribute is set.
 */
public class TextInputLayoutHelper extends TextInputLayout {
    public LinearLayout helperContainer;
    public TextView helperText;

    public TextInputLayoutHelper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextInputLayoutHelper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TextInputLayoutHelper);
        // Index 0 is the first styleable attribute. A null result means no row is built, and both
        // public fields stay null.
        String text = typedArray.getString(0);
        typedArray.recycle();
        if (text != null) {
            helperContainer = new LinearLayout(context);
            helperContainer.setOrientation(LinearLayout.HORIZONTAL);
            // INVISIBLE rather than GONE, so the row keeps its space in the layout while hidden.
            helperContainer.setVisibility(View.INVISIBLE);
            // The two ints are width MATCH_PARENT and height WRAP_CONTENT. This call reaches the
            // overridden addView, which skips views that are not EditText.
            addView(helperContainer, -1, -2);

            helperText = new TextView(context);
            helperText.setText(text);
            // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the text is 12sp.
            helperText.setTextSize(2, 12.0f);
            TypedArray typedArray1 = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColorSecondary});
            // If the attributes do not set textColorSecondary, the TextView keeps its current
            // color.
            helperText.setTextColor(typedArray1.getColor(0, helperText.getCurrentTextColor()));
            typedArray1.recycle();
            helperContainer.addView(helperText, -1, -2);
        }
    }

    @Override // com.google.android.material.textfield.TextInputLayout, android.view.ViewGroup
    public final void addView(View view, int index, ViewGroup.LayoutParams layoutParams) {
        super.addView(view, index, layoutParams);
        if (view instanceof EditText) {

            EditText editText = (EditText) view;
            editText.addTextChangedListener(new a2_2(this, 1));
            View container = helperContainer;
            // The focus listener and padding alignment apply only when the helper row exists.
            if (container != null) {

                editText.setOnFocusChangeListener(new c2_2(this, 1));
                // Align the helper row with the edit text's content padding
                container.setPaddingRelative(editText.getPaddingStart(), 0, editText.getPaddingEnd(), editText.getPaddingBottom());
            }
        }
    }

    @Override // com.google.android.material.textfield.TextInputLayout
    public void setError(CharSequence error) {
        super.setError(error);
        LinearLayout layout = helperContainer;
        if (layout != null) {
            // A null error turns error display off and returns early, leaving the row where it is.
            if (error == null) {
                setErrorEnabled(false);
                return;
            }
            // Move the helper row below the error text
            removeView(layout);
            // Index -1 appends the row as the last child.
            addView(layout, -1, -2);
        }
    }

    @Override // com.google.android.material.textfield.TextInputLayout
    public void setHelperText(CharSequence text) {
        TextView textView = helperText;
        // Super is not called. Without a row the call does nothing.
        if (textView != null) {
            textView.setText(text);
        }
    }
}
