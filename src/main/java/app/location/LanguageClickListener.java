/*
 * Handles a tap on a language row by asking the user, in a SheetDialog, to confirm switching to
 * that row's language. The OK action goes to a ConfirmListener that gets this listener, the view
 * and the tagged item.
 */
package app.location;

import android.view.View;

import app.callbacks.LanguageUtils;
import callbacks.ConfirmListener;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.base.BaseActivity;
import com.fenrivel.haloswan.ui.model.LanguageItem;
import com.fenrivel.haloswan.views.SheetDialog;

public final class LanguageClickListener implements View.OnClickListener {
    public final int position;
    public final LanguageAdapter adapter;
    public final LanguageItem item;

    public LanguageClickListener(LanguageAdapter adapter, int position, LanguageItem item) {
        this.adapter = adapter;
        this.position = position;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        BaseActivity activity = adapter.activity;
        // Nothing happens until the adapter has a flagLoader, or when the tapped row is already
        // selected, so tapping the current language opens no dialog.
        if (adapter.flagLoader == null || adapter.selectedPosition == position) {
            return;
        }
        // The item handed to the confirm action comes from the view tag set in bindDataItem, while
        // the message uses the item captured when the row was bound.
        LanguageItem taggedItem = (LanguageItem) v.getTag();
        String message = activity.getString(R.string.dialog_switch_language, LanguageUtils.getDisplayName(this.item.languageCountry));
        SheetDialog confirmDialog = new SheetDialog(activity);
        confirmDialog.setup(v.getContext().getString(R.string.dialog_warn), message, v.getContext().getString(R.string.dialog_ok), v.getContext().getString(R.string.dialog_cancel), new ConfirmListener(this, v, taggedItem, 15), null);
        confirmDialog.show();
    }
}
