/*
 * Click handler whose behaviour is chosen by mode. Modes 0 and 1 toggle password masking on the
 * field for ChangePasswordActivity or an AuthBaseFragment. Mode 2 validates an email and requests
 * a password reset through the fragment's JalsaNoViewModel, and any other mode validates a
 * verification code and posts it to /verification/confirm. The owner is cast per mode, so a mode
 * that does not match the owner's type throws ClassCastException on click.
 */
package app.ui.handlers;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.authflow.AuthTransaction;
import app.authflow.AuthManager;
import app.jalsano.AuthBaseFragment;
import app.jalsano.VerifyEmailFragment;
import app.responses.ResponseCallback;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.ui.ChangePasswordActivity;
import com.fenrivel.haloswan.ui.auth.ForgotPasswordFragment;
import com.fenrivel.haloswan.ui.auth.JalsaNoAction;
import com.fenrivel.haloswan.ui.auth.JalsaNoViewModel;
import com.fenrivel.haloswan.ui.auth.ScreenTransitionCallback;

public final class FormClickListener implements View.OnClickListener {
    public final Object owner;
    public final EditText field;
    public final View icon;
    public final int mode;

    public FormClickListener(Object owner, EditText field, ImageView icon, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.field = field;
        this.icon = icon;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                ChangePasswordActivity activity = (ChangePasswordActivity) owner;
                ImageView toggleView = (ImageView) icon;
                int cursor = ChangePasswordActivity.DEFAULT_VALUE;
                boolean hadFocus = field.hasFocus();
                // Masked means the field currently uses PasswordTransformationMethod; the click
                // flips it, with null showing plain text.
                boolean masked = field.getTransformationMethod() instanceof PasswordTransformationMethod;
                // Selection and focus are captured before the swap and restored after it.
                int selection = field.getSelectionStart();
                field.setTransformationMethod(masked ? null : PasswordTransformationMethod.getInstance());
                activity.updatePasswordToggle(field, toggleView);
                if (selection >= 0) {
                    // Clamped to the current length so setSelection never receives an index past
                    // the text; a negative start skips restoring.
                    field.setSelection(Math.min(selection, field.length()));
                }
                if (hadFocus) {
                    field.requestFocus();
                }
                break;
            }
            case 1: {
                // Same toggle as mode 0, with an AuthBaseFragment owner and its
                // updatePasswordToggle.
                AuthBaseFragment self = (AuthBaseFragment) owner;
                ImageView toggleView = (ImageView) icon;
                boolean hadFocus = field.hasFocus();
                boolean masked = field.getTransformationMethod() instanceof PasswordTransformationMethod;
                int selection = field.getSelectionStart();
                if (masked) {
                    field.setTransformationMethod(null);
                } else {
                    field.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                self.updatePasswordToggle(field, toggleView);
                if (selection >= 0) {
                    field.setSelection(Math.min(selection, field.length()));
                }
                if (hadFocus) {
                    field.requestFocus();
                }
                break;
            }
            case 2: {
                // The cast checks that the owner is a ForgotPasswordFragment, though only
                // AuthBaseFragment methods are used.
                AuthBaseFragment self = (ForgotPasswordFragment) owner;
                String email = field.getText().toString().trim();
                // An invalid email returns focus to the field and sends nothing.
                if (!AuthBaseFragment.isValidEmail(email)) {
                    self.showError(R.string.native_auth_invalid_email);
                    field.requestFocus();
                } else {
                    self.hideKeyboard(icon);
                    JalsaNoViewModel model = self.getViewModel();
                    DispatchRunnable action = new DispatchRunnable(27, model, email);
                    model.requestAction(JalsaNoAction.PASSWORD_RESET, action);
                }
                break;
            }
            default: {
                AuthBaseFragment self = (VerifyEmailFragment) owner;
                String code = field.getText().toString().trim();
                if (!AuthBaseFragment.isValidCode(code)) {
                    self.showError(R.string.native_auth_invalid_code);
                    field.requestFocus();
                } else {
                    self.hideKeyboard(icon);
                    JalsaNoViewModel model = self.getViewModel();
                    // The attempt id from startLoading travels in the ScreenTransitionCallback,
                    // tying the response to this attempt.
                    long attemptId = model.startLoading(model.currentState().message, false);
                    AuthManager bootstrap = model.bootstrap;
                    ScreenTransitionCallback callback = new ScreenTransitionCallback(model, attemptId, JalsaNoViewModel.Screen.VERIFY);
                    AuthTransaction transaction = bootstrap.currentTransaction(callback);
                    // The post is sent only when a current transaction exists, using its id and
                    // challenge token with a JSON body holding the code.
                    if (transaction != null) {
                        ResponseCallback task = new ResponseCallback(bootstrap, transaction, callback, 22);
                        bootstrap.config.post(transaction.transactionId, transaction.challengeToken, "/verification/confirm", AuthManager.buildJson("code", code), task);
                    }
                }
                break;
            }
        }
    }

    /**
     * The button is stored as icon, which modes 2 and above pass to hideKeyboard; the label is not
     * kept.
     */
    public FormClickListener(AuthBaseFragment fragment, EditText field, TextView label, View button, int mode) {
        this.mode = mode;
        this.owner = fragment;
        this.field = field;
        this.icon = button;
    }
}
