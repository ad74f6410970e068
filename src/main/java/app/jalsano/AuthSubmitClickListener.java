/*
 * Validates the register form or the reset-password form when its submit button is tapped, then
 * starts the network request. Mode 0 treats the owner as a RegisterFragment and the first field as
 * an email; any other mode treats it as a ResetPasswordFragment and the first field as a reset
 * code. Both paths check the first field, then the password policy, then the confirmation, and
 * stop at the first failure by showing an error string and focusing that field, so only one error
 * shows at a time. Once every check passes, the button is marked as submitting before any request
 * starts.
 */
package app.jalsano;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.adapters.DispatchHolder;
import app.authflow.AuthManager;
import app.authflow.AuthTransaction;
import app.responses.ResponseCallback;

import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.auth.nativeflow.JalsaNoError;
import com.fenrivel.haloswan.ui.auth.JalsaNoAction;
import com.fenrivel.haloswan.ui.auth.JalsaNoInputValidator;
import com.fenrivel.haloswan.ui.auth.JalsaNoViewModel;
import com.fenrivel.haloswan.ui.auth.RegisterFragment;
import com.fenrivel.haloswan.ui.auth.ResetSuccessCallback;

import org.json.JSONObject;

public final class AuthSubmitClickListener implements View.OnClickListener {

    public final int mode;
    public final AuthBaseFragment owner;
    /**
     * Holds the email in mode 0 and the reset code in other modes.
     */
    public final EditText emailField;
    public final EditText passwordField;
    public final EditText confirmField;
    public final View submitButton;

    public AuthSubmitClickListener(AuthBaseFragment owner, EditText email, EditText pass, TextView error, EditText confirm, View btnRegister, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.emailField = email;
        this.passwordField = pass;
        this.confirmField = confirm;
        this.submitButton = btnRegister;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                RegisterFragment registerFragment = (RegisterFragment)(AuthBaseFragment)owner;
                EditText editEmail = emailField;
                // The email is trimmed but the password is taken as typed, so surrounding spaces
                // count toward its 8 to 12 character length.
                String email = editEmail.getText().toString().trim();
                EditText editPassword = passwordField;
                String password = editPassword.getText().toString();
                if (!AuthBaseFragment.isValidEmail(email)) {
                    registerFragment.showError(R.string.native_auth_invalid_email);
                    editEmail.requestFocus();
                    break;
                }
                JalsaNoInputValidator.NewPasswordIssue issue = PasswordPolicy.checkPassword(password);
                // Zero means no error string; NONE, or any issue other than LENGTH or TOO_WEAK,
                // leaves it at zero and lets validation continue.
                int errorRes = 0;
                if (issue == JalsaNoInputValidator.NewPasswordIssue.LENGTH) {
                    errorRes = R.string.native_auth_password_invalid_length;
                } else if (issue == JalsaNoInputValidator.NewPasswordIssue.TOO_WEAK) {
                    errorRes = R.string.native_auth_password_too_weak;
                }
                if (errorRes != 0) {
                    registerFragment.showError(errorRes);
                    editPassword.requestFocus();
                    break;
                }
                EditText passwordConfirm = confirmField;
                // contentEquals compares against the field's characters without first turning them
                // into a String; any difference, including case, counts as a mismatch.
                if (!password.contentEquals(passwordConfirm.getText())) {
                    registerFragment.showError(R.string.native_auth_password_mismatch);
                    passwordConfirm.requestFocus();
                    break;
                }
                registerFragment.markSubmitting(submitButton);
                JalsaNoViewModel viewModel = registerFragment.getViewModel();
                // getClass() is called only so that a null view model throws NullPointerException
                // here, before the task is built.
                viewModel.getClass();
                // Mode 1 selects the register request in JalsaNoSubmitTask.
                JalsaNoSubmitTask runnable = new JalsaNoSubmitTask(viewModel, email, password, 1);
                // The task is handed to requestAction under the REGISTER action rather than being
                // run here.
                viewModel.requestAction(JalsaNoAction.REGISTER, runnable);
                break;
            }
            default: {
                ResetPasswordFragment resetPasswordFragment = (ResetPasswordFragment)(AuthBaseFragment)owner;
                EditText editResetCode = emailField;
                String resetCode = editResetCode.getText().toString().trim();
                EditText editNewPassword = passwordField;
                String newPassword = editNewPassword.getText().toString();
                // The trimmed code is checked first, so a bad code is reported even when the
                // passwords are also wrong.
                if (!AuthBaseFragment.isValidCode(resetCode)) {
                    resetPasswordFragment.showError(R.string.native_auth_invalid_code);
                    editResetCode.requestFocus();
                    break;
                }
                JalsaNoInputValidator.NewPasswordIssue passwordIssue = PasswordPolicy.checkPassword(newPassword);
                int passwordError = 0;
                if (passwordIssue == JalsaNoInputValidator.NewPasswordIssue.LENGTH) {
                    passwordError = R.string.native_auth_password_invalid_length;
                } else if (passwordIssue == JalsaNoInputValidator.NewPasswordIssue.TOO_WEAK) {
                    passwordError = R.string.native_auth_password_too_weak;
                }
                if (passwordError != 0) {
                    resetPasswordFragment.showError(passwordError);
                    editNewPassword.requestFocus();
                    break;
                }
                EditText newPasswordConfirm = confirmField;
                if (!newPassword.contentEquals(newPasswordConfirm.getText())) {
                    resetPasswordFragment.showError(R.string.native_auth_password_mismatch);
                    newPasswordConfirm.requestFocus();
                    break;
                } else {
                    resetPasswordFragment.markSubmitting(submitButton);
                    JalsaNoViewModel resetViewModel = resetPasswordFragment.getViewModel();
                    // startLoading keeps the current message and returns a generation number,
                    // which the ResetSuccessCallback carries so its result is tied to this
                    // request.
                    long generation = resetViewModel.startLoading(resetViewModel.currentState().message, false);
                    AuthManager auth = resetViewModel.bootstrap;
                    ResetSuccessCallback callback = new ResetSuccessCallback(resetViewModel, generation);
                    AuthTransaction transaction = auth.currentTransaction(callback);
                    // With no current transaction, no request is sent.
                    if (transaction == null) {
                        break;
                    }
                    // The reset request needs the email stored on the transaction; a blank one is invalid input.
                    String email = transaction.subject;
                    boolean blankEmail = true;
                    if (email != null) {
                        int length = email.length();
                        int i = 0;
                        while (i < length) {
                            // Walking by code point with Character.isWhitespace treats null, empty
                            // and all-whitespace values alike; for example "  " leaves blankEmail
                            // true.
                            int codePoint = email.codePointAt(i);
                            if (!Character.isWhitespace(codePoint)) {
                                blankEmail = false;
                                break;
                            }
                            i += Character.charCount(codePoint);
                        }
                    }
                    if (blankEmail) {
                        // The failure is posted to the callback that holds the generation, rather
                        // than being thrown.
                        auth.postFailure(callback, DispatchHolder.forError(JalsaNoError.Code.INVALID_INPUT));
                        break;
                    }
                    JSONObject body = AuthManager.buildJson("email", email, "code", resetCode, "newPassword", newPassword);
                    // The post is scoped to the current transaction's id and challenge token, and
                    // buildJson pairs each key with the value after it.
                    auth.config.post(transaction.transactionId, transaction.challengeToken, "/password-reset/confirm", body, new ResponseCallback(auth, transaction, callback, 22));
                    break;
                }
            }
        }
    }
}
