/*
 * Handles a dialog button click by running one of two optional callbacks held on the
 * DialogBuilder, chosen by kind, and then dismissing the dialog.
 */
package app.server;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.fenrivel.haloswan.helper.DialogBuilder;

/**
 * 对话框按钮监听：kind=0 执行 expiryCheck 回调，其他 kind 执行 clickCallback，随后关闭对话框。
 */
public final class DialogButtonListener implements View.OnClickListener {
    public final int kind;
    public final DialogBuilder builder;
    public final AlertDialog dialog;

    public DialogButtonListener(DialogBuilder builder, AlertDialog dialog, int kind) {
        this.kind = kind;
        this.builder = builder;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 invokes expiryCheck and any other kind runs clickCallback; in both branches the
        // callback runs before dismiss, while the dialog is still showing.
        if (kind == 0) {
            if (builder.expiryCheck != null) builder.expiryCheck.invoke();
            dialog.dismiss();
        } else {
            if (builder.clickCallback != null) builder.clickCallback.run();
            dialog.dismiss();
        }
    }
}
