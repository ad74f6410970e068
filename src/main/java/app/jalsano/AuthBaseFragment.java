package app.jalsano;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.ui.handlers.FormClickListener;

import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.ui.auth.AuthUiState;
import com.fenrivel.haloswan.ui.auth.JalsaNoViewModel;

/**
 * Base of the native sign-in screens, which share the activity's JalsaNoViewModel. Each form has
 * one message line (tvError): errors of the flow and of the form's own checks show there in the
 * danger colour, a status message of the flow in the positive colour (ErrorHandler).
 */
public abstract class AuthBaseFragment extends Fragment {
    public ErrorBanner errorBanner;
    // A form error that waits until loading ends, so it is not hidden by the flow's own state.
    public int pendingErrorRes;

    public AuthBaseFragment(int layoutRes) {
        super(layoutRes);
    }

    /**
     * The form's message line shows every change of the view model's state.
     */
    public void setupForm(View root) {
        TextView messageView = root.findViewById(R.id.tvError);
        this.errorBanner = new ErrorBanner(messageView);
        getViewModel().uiState.observe(getViewLifecycleOwner(), new ErrorHandler(this, messageView));
    }

    public JalsaNoViewModel getViewModel() {
        return new ViewModelProvider(requireActivity()).get(JalsaNoViewModel.class);
    }

    /**
     * Shows a message of the form's own checks; while the flow is loading it waits for the end.
     */
    public void showError(int messageRes) {
        AuthUiState state = getViewModel().uiState.getValue();
        if (state != null && state.loading) {
            this.pendingErrorRes = messageRes;
            return;
        }
        this.pendingErrorRes = 0;
        this.errorBanner.show(messageRes);
    }

    /**
     * The form passed its checks and goes to the server: the keyboard closes and the last
     * message goes.
     */
    public void markSubmitting(View view) {
        hideKeyboard(view);
        this.pendingErrorRes = 0;
        this.errorBanner.hide();
    }

    public void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && view != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The eye button shows or masks the password (FormClickListener mode 1).
     */
    public void bindPasswordToggle(EditText field, View toggle) {
        ImageView toggleView = (ImageView) toggle;
        toggleView.setOnClickListener(new FormClickListener(this, field, toggleView, 1));
        updatePasswordToggle(field, toggleView);
    }

    /**
     * A masked password shows the open eye (show password), a visible one the crossed eye.
     */
    public void updatePasswordToggle(EditText field, ImageView toggleView) {
        boolean masked = field.getTransformationMethod() instanceof PasswordTransformationMethod;
        toggleView.setImageResource(masked ? R.drawable.ic_auth_eye : R.drawable.ic_auth_eye_off);
        toggleView.setContentDescription(getString(masked ? R.string.native_auth_show_password : R.string.native_auth_hide_password));
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Verification and reset codes are 6 digits.
     */
    public static boolean isValidCode(String code) {
        return code != null && code.matches("[0-9]{6}");
    }

    /**
     * The form's message line for errors.
     */
    public static final class ErrorBanner {
        public final TextView view;

        public ErrorBanner(TextView view) {
            this.view = view;
        }

        public void show(int messageRes) {
            this.view.setText(messageRes);
            this.view.setTextColor(this.view.getContext().getColor(R.color.halo_danger));
            this.view.setVisibility(View.VISIBLE);
        }

        public void hide() {
            this.view.setVisibility(View.GONE);
        }
    }
}
