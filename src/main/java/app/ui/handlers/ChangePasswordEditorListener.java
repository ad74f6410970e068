/*
 * Lets the keyboard's Done action submit a password change, under the same condition as the submit
 * button.
 */
package app.ui.handlers;

import android.view.KeyEvent;
import android.widget.TextView;

import com.fenrivel.haloswan.ui.ChangePasswordActivity;

public final class ChangePasswordEditorListener implements TextView.OnEditorActionListener {
    public final ChangePasswordActivity activity;

    public ChangePasswordEditorListener(ChangePasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        ChangePasswordActivity changePasswordActivity = this.activity;
        // 6 is EditorInfo.IME_ACTION_DONE.
        if (actionId == 6) {
            // While the button is disabled the action returns false, leaving it to the editor's
            // default handling.
            if (changePasswordActivity.submitButton.isEnabled()) {
                changePasswordActivity.submitPasswordChange();
                return true;
            }
        }

        return false;
    }
}
