package androidx.appcompat.widget;

import android.text.Editable;
import android.text.TextWatcher;

import com.fenrivel.haloswan.ui.ServerGroupActivity;

/**
 * Kind 3: the location screen's search field. Each change filters the rows by the typed text and
 * updates the no-results line.
 */
public final class a2_2 implements TextWatcher {
    public final Object target;
    public final int kind;

    public a2_2(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        switch (kind) {
            case 3:
                ServerGroupActivity activity = (ServerGroupActivity) target;
                activity.adapter.filterText = s.toString();
                activity.adapter.rebuildItems();
                activity.updateEmptyView();
                return;
        }
    }
}
