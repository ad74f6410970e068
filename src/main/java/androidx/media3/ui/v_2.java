package androidx.media3.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.jalsano.JalsaNoSubmitTask;

import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.ui.auth.JalsaNoAction;
import com.fenrivel.haloswan.ui.auth.JalsaNoViewModel;
import com.fenrivel.haloswan.ui.auth.LoginFragment;

/**
 * The sign-in button of LoginFragment. The email (trimmed) must be valid and the password must not
 * be empty; a failed check shows its message and focuses the field. Otherwise the email and
 * password go to /password once a transaction is ready (JalsaNoSubmitTask mode 0).
 */
public final class v_2 implements View.OnClickListener {
    public final LoginFragment fragment;
    public final EditText emailInput;
    public final TextView errorText;
    public final EditText passwordInput;
    public final View root;

    public v_2(LoginFragment fragment, EditText emailInput, TextView errorText, EditText passwordInput, View root) {
        this.fragment = fragment;
        this.emailInput = emailInput;
        this.errorText = errorText;
        this.passwordInput = passwordInput;
        this.root = root;
    }

    @Override
    public void onClick(View view) {
        String email = this.emailInput.getText().toString().trim();
        String password = this.passwordInput.getText().toString();
        if (!LoginFragment.isValidEmail(email)) {
            this.fragment.showError(R.string.native_auth_invalid_email);
            this.emailInput.requestFocus();
            return;
        }
        if (password.isEmpty()) {
            this.fragment.showError(R.string.native_auth_password_invalid_length);
            this.passwordInput.requestFocus();
            return;
        }
        this.fragment.markSubmitting(this.root);
        JalsaNoViewModel viewModel = this.fragment.getViewModel();
        viewModel.requestAction(JalsaNoAction.SIGN_IN, new JalsaNoSubmitTask(viewModel, email, password, 0));
    }
}
