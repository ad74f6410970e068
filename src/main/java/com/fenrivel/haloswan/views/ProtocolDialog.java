package com.fenrivel.haloswan.views;

import android.app.Dialog;
import android.content.Context;

/**
 * The dialog asking the user to accept the app's protocol (terms of use). Its accept button's
 * DialogButtonListener (any kind other than 0 and 1) records the acceptance in devicePrefs
 * "is_accept_protocol" and dismisses it.
 */
public final class ProtocolDialog extends Dialog {
    public ProtocolDialog(Context context) {
        super(context);
    }
}
