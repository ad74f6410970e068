/*
 * Drives the forgot-password form. onViewCreated binds the e-mail field, error text and two
 * buttons, and on first creation prefills the e-mail from the shared view model's UI state. It
 * then attaches click listeners and observes both uiState and actionState through FormBinder
 * instances. updateUi turns a UI state and the view model's pending action into the enabled flags
 * and the send button's label.
 */
package com.fenrivel.haloswan.ui.auth;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.media3.ui.j_2;

import com.fenrivel.haloswan.R;

import app.ui.handlers.FormClickListener;
import app.jalsano.AuthBaseFragment;
import app.jalsano.FormBinder;

public final class ForgotPasswordFragment extends AuthBaseFragment {

    public ForgotPasswordFragment() {
        super(R.layout.fragment_auth_forgot_password);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        EditText editEmail = view.findViewById(R.id.editEmail);
        TextView tvError = view.findViewById(R.id.tvError);
        TextView btnSendResetCode = view.findViewById(R.id.btnSendResetCode);
        TextView btnBackToLogin = view.findViewById(R.id.btnBackToLogin);

        setupForm(view);

        // Prefill the e-mail kept in the current UI state
        String restoredEmail = null;
        if (getViewModel().uiState.getValue() != null) {
            restoredEmail = getViewModel().uiState.getValue().message;
        }

        // Only on a fresh creation; when savedInstanceState exists, the field keeps the text
        // restored with the view hierarchy instead of being overwritten.
        if (savedInstanceState == null && restoredEmail != null) {
            editEmail.setText(restoredEmail);
        }

        btnSendResetCode.setOnClickListener(new FormClickListener(
                this,
                editEmail,
                tvError,
                view,
                2
        ));

        btnBackToLogin.setOnClickListener(new j_2(this, 23));

        // Observe the UI state and the pending action
        getViewModel().uiState.observe(getViewLifecycleOwner(), new FormBinder(this, editEmail, btnSendResetCode, btnBackToLogin, 0));
        // Both observers are bound to the view lifecycle, so they stop when the view is destroyed
        // even if the fragment itself lives on.
        getViewModel().actionState.observe(getViewLifecycleOwner(), new FormBinder(this, editEmail, btnSendResetCode, btnBackToLogin, 1));
    }

    public final void updateUi(
            final AuthUiState state,
            final EditText editEmail,
            final TextView btnSendResetCode,
            final TextView btnBackToLogin) {

        JalsaNoAction action = getViewModel().getActionState();
        boolean isPasswordReset = action == JalsaNoAction.PASSWORD_RESET;
        // Input is allowed only while nothing loads and no action waits. For example, loading
        // false with PASSWORD_RESET pending disables the field and the send button, shows the
        // preparing label and leaves the back button enabled.
        boolean isIdleAndReady = !state.loading && (action == JalsaNoAction.NONE);

        btnSendResetCode.setEnabled(isIdleAndReady);
        editEmail.setEnabled(isIdleAndReady);

        btnSendResetCode.setText(isPasswordReset ? R.string.native_auth_preparing_action : R.string.native_auth_send_reset_code);

        // The back button depends only on loading, so it stays usable while an action waits for
        // the bootstrap.
        btnBackToLogin.setEnabled(!state.loading);
    }
}
