package com.fenrivel.haloswan.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * Runs an optional callback and dismisses its dialog; for the protocol dialog it
 * also records that the protocol was accepted.
 */
public final class DialogButtonListener implements View.OnClickListener {
    /**
     * Kinds 0 and 1 need a SheetDialog; any other value needs a ProtocolDialog, or the cast
     * throws.
     */
    public final int kind;
    public final Dialog dialog;
    public final Runnable action;

    /**
     * Identifies both the dialog and the action it must invoke.
     *
     * @param dialog the dialog to dismiss after the action completes
     * @param action the callback invoked before dismissal
     * @param kind selects which kind of dialog this listener belongs to
     */
    public DialogButtonListener(Dialog dialog, Runnable action, int kind) {
        this.kind = kind;
        this.dialog = dialog;
        this.action = action;
    }

    @Override public final void onClick(View ignored) {
        switch (kind) {
            case 0:
            case 1:
                // A null action is allowed. If the action throws, the dialog stays open.
                if (action != null) action.run();
                ((SheetDialog) dialog).dismiss();
                break;
            default:
                // If the action throws, the acceptance flag is not written and the dialog stays
                // open.
                if (action != null) action.run();
                // apply() writes asynchronously, and the flag is set before the dialog is
                // dismissed.
                dialog.getContext().getSharedPreferences("devicePrefs", Context.MODE_PRIVATE)
                        .edit().putBoolean("is_accept_protocol", true).apply();
                ((ProtocolDialog) dialog).dismiss();
                break;
        }
    }
}
