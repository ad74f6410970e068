/*
 * Empties the given sheet dialog's content container whenever that dialog is dismissed, so the
 * container holds no child views once the dialog has closed.
 */
package com.fenrivel.haloswan.views;

import android.content.DialogInterface;

/** Clears the sheet's content when the dialog is dismissed. */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final SheetDialog dialog;

    public DialogDismissListener(SheetDialog dialog) {
        this.dialog = dialog;
    }

    @Override public final void onDismiss(DialogInterface ignored) {
        SheetDialog dialog = this.dialog;
        dialog.contentContainer.removeAllViews();
        dialog.getClass();
    }
}
