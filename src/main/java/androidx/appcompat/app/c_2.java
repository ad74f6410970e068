package androidx.appcompat.app;

import android.view.View;

import app.location.AppSelectorAdapter;
import com.fenrivel.haloswan.ui.ServerGroupActivity;
import com.fenrivel.haloswan.ui.model.SelectedApplicationItem;

/**
 * Click listeners of the location screen. Kind 14 is the toolbar's back arrow, which closes the
 * screen; kind 6 is the refresh button (of the empty view and of the toolbar), which fetches the
 * list again. Kind 17 is a row of the app selector: it toggles the row's app in the selection
 * draft, redraws the list and tells the adapter's listener.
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
            case 17: {
                AppSelectorAdapter adapter = (AppSelectorAdapter) target;
                SelectedApplicationItem item = (SelectedApplicationItem) view.getTag();
                adapter.selectionDraft.toggle(item.packageName);
                adapter.notifyDataSetChanged();
                if (adapter.listener != null) {
                    adapter.listener.run();
                }
                return;
            }
        }
    }
}
