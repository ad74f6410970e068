/*
 * Builds AlertDialogs that, when both a message and an input view are given, wrap them in the
 * dialog_swan_input layout: the message goes into a TextView and the input view into a
 * FrameLayout. Callers set the public message field and call setView before create(). If either is
 * missing, create() returns the plain builder dialog. Every dialog goes through
 * ServerSelector.fitDialog before it is returned.
 */
package app.server;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenrivel.haloswan.R;

public final class InputDialog extends AlertDialog.Builder {
    public CharSequence message;
    public View inputView;

    public InputDialog(Context context) {
        super(context, R.style.HaloSwanTheme_Dialog);
    }

    @Override
    public final AlertDialog create() {
        // The wrapper layout is used only when both fields are non-null; with either one null, the
        // view given to setView, if any, is shown as it is.
        if (!(this.message == null || this.inputView == null)) {
            Context context = getContext();
            View inflate = LayoutInflater.from(context).inflate(R.layout.dialog_swan_input, null);
            ((TextView) inflate.findViewById(R.id.dialogInputMessage)).setText(this.message);
            ((FrameLayout) inflate.findViewById(R.id.dialogInputField)).addView(this.inputView);
            // The builder's own message is cleared so the text appears only inside the layout, not
            // twice.
            super.setMessage(null);
            super.setView(inflate);
        }
        AlertDialog create = super.create();
        if (!(this.message == null || this.inputView == null)) {
            Window window = create.getWindow();
            if (window != null) {
                // -241 is ~0xF0, so the adjust bits of softInputMode are cleared and set to 16
                // (adjust-resize) while the other bits are kept; the window then resizes for the
                // keyboard.
                window.setSoftInputMode((window.getAttributes().softInputMode & -241) | 16);
                window.getDecorView().addOnAttachStateChangeListener(new DialogPanelAttachListener(create));
            }
        }
        ServerSelector.fitDialog(create);
        return create;
    }

    @Override
    public final AlertDialog.Builder setView(View view) {
        // Recorded so create() can move the view into the wrapper layout; super.setView is still
        // called for the plain path.
        this.inputView = view;
        super.setView(view);
        return this;
    }

    public InputDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
