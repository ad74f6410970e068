package androidx.appcompat.widget;

import android.view.View;

import com.fenrivel.haloswan.ui.helper.TextInputLayoutHelper;

/**
 * Kind 1: the field of a TextInputLayoutHelper that has a helper row. The row shows while the
 * field has focus and turns INVISIBLE again, keeping its space, when the focus leaves.
 */
public final class c2_2 implements View.OnFocusChangeListener {
    public final Object target;
    public final int kind;

    public c2_2(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (kind) {
            case 1:
                TextInputLayoutHelper helper = (TextInputLayoutHelper) target;
                helper.helperContainer.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
                return;
        }
    }
}
