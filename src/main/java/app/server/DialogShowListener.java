/*
 * Prepares a dialog's input when it appears, in one of two modes chosen by kind. The fields are
 * cast to different types in each mode, so a kind that does not match the objects passed in fails
 * with a ClassCastException. Kind 0 moves focus to the input or the other text view. Other kinds
 * disable the positive button, watch the text field, and restore a keyword and selection saved on
 * the activity.
 */
package app.server;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import app.ui.handlers.DeleteKeywordWatcher;
import com.fenrivel.haloswan.helper.DialogBuilder;
import com.fenrivel.haloswan.ui.AccountOtherActivity;

/**
 * 对话框显示时的处理：
 * 1) kind=0：按 focusInput 聚焦输入框或另一个文本视图；
 * 2) 其他 kind：禁用确认按钮、挂上关键词监听，并恢复上次的输入与选区。
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int kind;

    // kind=0：owner=builder, peer=输入框, textView=另一个文本视图；
    // 其他 kind：owner=activity, peer=dialog, textView=输入框。
    public final Object owner;
    public final KeyEvent.Callback peer;
    public final TextView textView;

    public DialogShowListener(Object owner, KeyEvent.Callback peer, TextView textView, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.peer = peer;
        this.textView = textView;
    }

    @Override
    public final void onShow(DialogInterface d) {
        if (kind == 0) {
            DialogBuilder builder = (DialogBuilder) owner;
            TextView input = (TextView) peer;
            TextView title = textView;
            View target = (builder.focusInput ? input : title);
            target.requestFocus();
        } else {
            AccountOtherActivity activity = (AccountOtherActivity) owner;
            AlertDialog dialog = (AlertDialog) peer;
            AppCompatEditText editText = (AppCompatEditText) textView;
            int code = AccountOtherActivity.DEFAULT_VALUE;
            // This is done in onShow because AlertDialog buttons exist only once the dialog is
            // shown.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            // The watcher is attached before setText, so it also sees the restored text.
            editText.addTextChangedListener(new DeleteKeywordWatcher(activity, dialog));
            String keywordText = activity.keywordText;
            if (keywordText != null) {
                editText.setText(keywordText);
                int length = editText.length();
                // Both ends are clamped into 0..length. For example, text of length 5 with a saved
                // start of 8 and end of -1 gives the selection (5, 0).
                editText.setSelection(
                        Math.max(0, Math.min(length, activity.keywordSelectionStart)),
                        Math.max(0, Math.min(length, activity.keywordSelectionEnd)));
                // Clearing the saved text means the restore happens only once.
                activity.keywordText = null;
            }
        }
    }
}
