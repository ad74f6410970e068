/*
 * Lets LoginFragment's form rendering run as a LiveData observer by holding the header, both input
 * fields and the five text views, and passing all of them to applyFormState together with a state.
 * The mode fixed at construction decides what the observed value must be. A binder built with mode
 * 0 has to observe an AuthUiState stream, and any other mode a JalsaNoAction stream; a mismatched
 * pairing fails on the cast in onChanged.
 */
package app.jalsano;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.fenrivel.haloswan.ui.auth.AuthUiState;
import com.fenrivel.haloswan.ui.auth.LoginFragment;
import com.fenrivel.haloswan.ui.auth.JalsaNoAction;

/**
 * Mode 0 renders each AuthUiState it receives. Any other mode observes JalsaNoAction and
 * re-renders the login form from the view model's current state.
 */
public final class AuthFormBinder implements Observer {
    public final int mode;
    public final LoginFragment fragment;
    public final View headerView;
    public final EditText emailField;
    public final EditText passwordField;
    public final TextView labelView;
    public final TextView buttonView;
    public final TextView infoView;
    public final TextView helpView;
    public final TextView errorView;

    public AuthFormBinder(LoginFragment fragment, View headerView, EditText emailField, EditText passwordField, TextView labelView, TextView buttonView, TextView infoView, TextView helpView, TextView errorView, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.headerView = headerView;
        this.emailField = emailField;
        this.passwordField = passwordField;
        this.labelView = labelView;
        this.buttonView = buttonView;
        this.infoView = infoView;
        this.helpView = helpView;
        this.errorView = errorView;
    }

    @Override
    public final void onChanged(Object event) {
        switch (mode) {
            case 0:
                AuthUiState state = (AuthUiState) event;
                this.fragment.applyFormState(this.headerView, state, this.emailField, this.passwordField, this.labelView, this.buttonView, this.infoView, this.helpView, this.errorView);
                break;
            default:
                JalsaNoAction action = (JalsaNoAction) event;
                LoginFragment fragment = this.fragment;
                // The action only triggers a redraw; its value is never read. The form is redrawn
                // from uiState's latest value, and nothing happens while that LiveData has not yet
                // been set and getValue returns null.
                AuthUiState currentState = fragment.getViewModel().uiState.getValue();
                if (currentState != null) {
                    fragment.applyFormState(this.headerView, currentState, this.emailField, this.passwordField, this.labelView, this.buttonView, this.infoView, this.helpView, this.errorView);
                }
                break;
        }
    }
}
