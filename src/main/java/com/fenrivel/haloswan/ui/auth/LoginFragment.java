/*
 * Drives the login form. onViewCreated looks up the views and wires the password toggle, the
 * submit, register and forgot-password buttons and the two social buttons, then registers
 * observers on uiState and actionState. applyFormState turns the current AuthUiState and the view
 * model's action fields into enabled flags, button labels and social-button visibility.
 */
package com.fenrivel.haloswan.ui.auth;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.ui.v_2;

import com.fenrivel.haloswan.R;

import app.jalsano.AuthBaseFragment;
import app.jalsano.AuthFormBinder;
import app.jalsano.SocialSignInListener;
import app.jalsano.SubmitClickListener;

public final class LoginFragment extends AuthBaseFragment {

    public LoginFragment() {
        super(R.layout.fragment_auth_login);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        EditText emailInput = view.findViewById(R.id.editEmail);
        EditText passwordInput = view.findViewById(R.id.editPassword);
        TextView errorText = view.findViewById(R.id.tvError);
        TextView signInButton = view.findViewById(R.id.btnSignIn);
        TextView registerButton = view.findViewById(R.id.btnRegister);
        TextView forgotPasswordButton = view.findViewById(R.id.btnForgotPassword);
        TextView googleButton = view.findViewById(R.id.btnGoogle);
        TextView appleButton = view.findViewById(R.id.btnApple);
        ImageView passwordToggle = view.findViewById(R.id.btnTogglePassword);

        bindPasswordToggle(passwordInput, passwordToggle);
        setupForm(view);

        // The state's message pre-fills the email field; it stays null when no state has been
        // posted yet.
        String internalEmail = null;
        if (getViewModel().uiState.getValue() != null) {
            internalEmail = getViewModel().uiState.getValue().message;
        }
        // Runs only on a fresh creation, so text restored after recreation is not overwritten by
        // the state value.
        if (savedInstanceState == null && internalEmail != null) {
            emailInput.setText(internalEmail);
        }

        signInButton.setOnClickListener(new v_2(this, emailInput, errorText, passwordInput, view));
        // Forgot-password and register share one listener class, told apart only by the last
        // argument, 0 or 1; the social listeners follow the same pattern for Google and Apple.
        forgotPasswordButton.setOnClickListener(new SubmitClickListener(this, emailInput, 0));
        registerButton.setOnClickListener(new SubmitClickListener(this, emailInput, 1));
        googleButton.setOnClickListener(new SocialSignInListener(this, view, 0));
        appleButton.setOnClickListener(new SocialSignInListener(this, view, 1));
        // Both observers get the same views and differ only in their last argument, so a change to
        // either uiState or actionState passes through the same binder class.
        getViewModel().uiState.observe(getViewLifecycleOwner(), new AuthFormBinder(
                this,
                view,
                emailInput,
                passwordInput,
                signInButton,
                registerButton,
                forgotPasswordButton,
                googleButton,
                appleButton,
                0
        ));
        getViewModel().actionState.observe(getViewLifecycleOwner(), new AuthFormBinder(
                this,
                view,
                emailInput,
                passwordInput,
                signInButton,
                registerButton,
                forgotPasswordButton,
                googleButton,
                appleButton,
                1
        ));
    }

    public void applyFormState(
            View root,
            AuthUiState state,
            EditText emailInput,
            EditText passwordInput,
            TextView signInButton,
            TextView registerButton,
            TextView forgotPasswordButton,
            TextView googleButton,
            TextView appleButton
    ) {
        JalsaNoAction action = getViewModel().getActionState();
        JalsaNoAction visualAction = getViewModel().currentAction;
        // Primary controls lock while loading or while any action is running; register and
        // forgot-password lock only while loading. Example: when not loading with action GOOGLE,
        // sign-in, both social buttons and the inputs are disabled, but register stays enabled at
        // full alpha.
        boolean primaryInteraction = !state.loading && action == JalsaNoAction.NONE;
        boolean secondaryInteraction = !state.loading;
        signInButton.setEnabled(primaryInteraction);
        googleButton.setEnabled(primaryInteraction);
        appleButton.setEnabled(primaryInteraction);
        emailInput.setEnabled(primaryInteraction);
        passwordInput.setEnabled(primaryInteraction);
        registerButton.setEnabled(secondaryInteraction);
        forgotPasswordButton.setEnabled(secondaryInteraction);
        registerButton.setAlpha(secondaryInteraction ? 1f : 0.45f);
        forgotPasswordButton.setAlpha(secondaryInteraction ? 1f : 0.45f);
        // A button shows the preparing label when either the action state or currentAction names
        // it, so the label stays on while either of the two still points at that button.
        signInButton.setText(action == JalsaNoAction.SIGN_IN || visualAction == JalsaNoAction.SIGN_IN
                ? R.string.native_auth_preparing_action
                : R.string.native_auth_sign_in);
        googleButton.setText(action == JalsaNoAction.GOOGLE || visualAction == JalsaNoAction.GOOGLE
                ? R.string.native_auth_preparing_action
                : R.string.native_auth_continue_google);
        appleButton.setText(action == JalsaNoAction.APPLE || visualAction == JalsaNoAction.APPLE
                ? R.string.native_auth_preparing_action
                : R.string.native_auth_continue_apple);
        boolean awaitingApproval = getViewModel().awaitingApproval;
        // While awaiting approval, a provider is only shown if the state still allows it
        boolean hideGoogle = awaitingApproval && !state.googleEnabled;
        boolean hideApple = awaitingApproval && !state.appleEnabled;
        // The whole social section is hidden only when both providers are hidden; when not
        // awaiting approval, both stay visible whatever the enabled flags say.
        root.findViewById(R.id.layoutSocialSection).setVisibility(hideGoogle && hideApple ? View.GONE : View.VISIBLE);
        googleButton.setVisibility(hideGoogle ? View.GONE : View.VISIBLE);
        appleButton.setVisibility(hideApple ? View.GONE : View.VISIBLE);
    }
}
