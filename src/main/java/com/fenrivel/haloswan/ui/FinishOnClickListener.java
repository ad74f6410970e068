package com.fenrivel.haloswan.ui;

import android.content.DialogInterface;

/**
 * Calls finish on the dialog's activity (getActivity()), the same call onCancel makes.
 */
public final class FinishOnClickListener implements DialogInterface.OnClickListener {
    public final VpnProfileControlActivity.NotSupportedErrorDialog dialog;
    public FinishOnClickListener(VpnProfileControlActivity.NotSupportedErrorDialog dialog) {
        this.dialog = dialog;
    }
    @Override public final void onClick(DialogInterface d, int which) {
        dialog.getActivity().finish();
    }
}
