/*
 * Moves from the login form to another screen and carries the typed text along. The field's
 * contents, trimmed of leading and trailing whitespace, become the message for FORGOT in mode 0 or
 * for REGISTER in any other mode. For example, an input of "  name " reaches showScreenWithMessage
 * as "name", and a blank field gives an empty message.
 */
package app.jalsano;

import android.view.View;
import android.widget.EditText;

import com.fenrivel.haloswan.ui.auth.LoginFragment;
import com.fenrivel.haloswan.ui.auth.JalsaNoViewModel;

public final class SubmitClickListener implements View.OnClickListener {
    public final int mode;
    public final LoginFragment fragment;
    public final EditText inputField;

    public SubmitClickListener(LoginFragment fragment, EditText inputField, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.inputField = inputField;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                fragment.getViewModel().showScreenWithMessage(
                        JalsaNoViewModel.Screen.FORGOT,
                        inputField.getText().toString().trim());
                break;
            default:
                fragment.getViewModel().showScreenWithMessage(
                        JalsaNoViewModel.Screen.REGISTER,
                        inputField.getText().toString().trim());
                break;
        }
    }
}
