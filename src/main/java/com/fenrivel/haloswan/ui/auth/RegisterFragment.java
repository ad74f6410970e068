/*
 * Sets up the registration form: each field label gets a coloured required marker and a spoken
 * description, both password fields get a visibility toggle, and the create and back-to-login
 * buttons get listeners. Two AuthStateObserver instances, one on uiState and one on actionState,
 * receive the same inputs and buttons. updateRegisterState enables or locks the form from the
 * loading flag and the current action.
 */
package com.fenrivel.haloswan.ui.auth;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.media3.ui.j_2;

import com.fenrivel.haloswan.R;

import app.jalsano.AuthBaseFragment;
import app.jalsano.AuthStateObserver;
import app.jalsano.AuthSubmitClickListener;

public final class RegisterFragment extends AuthBaseFragment {

    public RegisterFragment() {
        super(R.layout.fragment_auth_register);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        EditText emailInput = view.findViewById(R.id.editEmail);
        EditText passwordInput = view.findViewById(R.id.editPassword);
        EditText confirmPasswordInput = view.findViewById(R.id.editConfirmPassword);
        TextView errorText = view.findViewById(R.id.tvError);
        TextView createButton = view.findViewById(R.id.btnCreateAccount);
        TextView loginButton = view.findViewById(R.id.btnAlreadyAccount);

        setRequiredLabel(view.findViewById(R.id.tvEmailLabel), R.string.native_auth_email_label);
        setRequiredLabel(view.findViewById(R.id.tvPasswordLabel), R.string.native_auth_password_label);
        setRequiredLabel(view.findViewById(R.id.tvConfirmPasswordLabel), R.string.native_auth_confirm_password_label);
        bindPasswordToggle(passwordInput, view.findViewById(R.id.btnTogglePassword));
        bindPasswordToggle(confirmPasswordInput, view.findViewById(R.id.btnToggleConfirmPassword));
        setupForm(view);

        createButton.setOnClickListener(new AuthSubmitClickListener(this, emailInput, passwordInput, errorText, confirmPasswordInput, view, 0));
        loginButton.setOnClickListener(new j_2(this, 25));
        // The two observers differ only in their last argument, 0 for uiState and 1 for
        // actionState.
        getViewModel().uiState.observe(getViewLifecycleOwner(), new AuthStateObserver(this, emailInput, passwordInput, confirmPasswordInput, createButton, loginButton, 0));
        getViewModel().actionState.observe(getViewLifecycleOwner(), new AuthStateObserver(this, emailInput, passwordInput, confirmPasswordInput, createButton, loginButton, 1));
    }

    /**
     * Formats the required-label template with the field name and colours only the last '*' in the
     * result with halo_danger; a template with no '*' is shown uncoloured. Screen readers get a
     * separate required-field string instead of the marked text.
     */
    public void setRequiredLabel(TextView label, int textRes) {
        String text = getString(textRes);
        String template = requireContext().getString(R.string.native_auth_required_label, text);
        SpannableString spannable = new SpannableString(template);
        // Highlight the required-field marker
        int starIndex = template.lastIndexOf('*');
        if (starIndex >= 0) {
            spannable.setSpan(
                    new ForegroundColorSpan(requireContext().getColor(R.color.halo_danger)),
                    starIndex,
                    starIndex + 1,
                    SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        label.setText(spannable);
        label.setContentDescription(requireContext().getString(R.string.native_auth_required_field_a11y, text));
    }

    public void updateRegisterState(
            AuthUiState state,
            EditText emailInput,
            EditText passwordInput,
            EditText confirmPasswordInput,
            TextView createButton,
            TextView loginButton
    ) {
        JalsaNoAction action = getViewModel().getActionState();
        boolean registerActive = action == JalsaNoAction.REGISTER;
        // Form controls lock while loading or while any action runs, but only REGISTER switches
        // the create button to the preparing label. The login button locks only while loading, so
        // it stays usable while another action is running.
        boolean interactionEnabled = !state.loading && action == JalsaNoAction.NONE;
        createButton.setEnabled(interactionEnabled);
        emailInput.setEnabled(interactionEnabled);
        passwordInput.setEnabled(interactionEnabled);
        confirmPasswordInput.setEnabled(interactionEnabled);
        createButton.setText(registerActive ? R.string.native_auth_preparing_action : R.string.native_auth_register_action);
        loginButton.setEnabled(!state.loading);
    }
}
