package androidx.appcompat.app;

import android.view.View;

import com.fenrivel.haloswan.ui.ServerGroupActivity;

/**
 * Click listeners of the location screen. Kind 14 is the toolbar's back arrow, which closes the
 * screen; kind 6 is the refresh button (of the empty view and of the toolbar), which fetches the
 * list again.
 */
public final class c_2 implements View.OnClickListener {
    public final Object target;
    public final int kind;

    public c_2(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 14:
                ((ServerGroupActivity) target).finish();
                return;
            case 6:
                ((ServerGroupActivity) target).refreshServers();
                return;
        }
    }
}
