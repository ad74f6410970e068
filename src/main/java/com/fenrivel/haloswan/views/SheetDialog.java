package com.fenrivel.haloswan.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenrivel.haloswan.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * A bottom sheet asking the user to confirm: a title, a message, an OK and a cancel button. Each
 * button runs its optional action, then dismisses the sheet (DialogButtonListener, kinds 0 and 1);
 * dismissing empties contentContainer, so setup must be called again before the next show.
 */
public final class SheetDialog extends BottomSheetDialog {
    public final FrameLayout contentContainer;

    public SheetDialog(Context context) {
        super(context);
        contentContainer = new FrameLayout(context);
        setContentView(contentContainer);
        setOnDismissListener(new DialogDismissListener(this));
    }

    public void setup(CharSequence title, CharSequence message, CharSequence okText, CharSequence cancelText, Runnable onOk, Runnable onCancel) {
        contentContainer.removeAllViews();
        View content = LayoutInflater.from(getContext()).inflate(R.layout.dialog_account_confirmation, contentContainer, false);
        ((TextView) content.findViewById(R.id.tvAccountDialogTitle)).setText(title);
        ((TextView) content.findViewById(R.id.tvAccountDialogMessage)).setText(message);
        Button ok = content.findViewById(R.id.btnAccountDialogPositive);
        ok.setText(okText);
        ok.setOnClickListener(new DialogButtonListener(this, onOk, 0));
        Button cancel = content.findViewById(R.id.btnAccountDialogNegative);
        cancel.setText(cancelText);
        cancel.setOnClickListener(new DialogButtonListener(this, onCancel, 1));
        contentContainer.addView(content);
    }
}
