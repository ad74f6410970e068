/*
 * Lets ForgotPasswordFragment's updateUi be registered as a LiveData observer by carrying the
 * email field, header and error view it needs. The same class serves both the state stream and the
 * action stream, and the mode decides which cast onChanged performs.
 */
package app.jalsano;

import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.fenrivel.haloswan.ui.auth.AuthUiState;
import com.fenrivel.haloswan.ui.auth.ForgotPasswordFragment;
import com.fenrivel.haloswan.ui.auth.JalsaNoAction;

/**
 * Mode 0 observes AuthUiState. Any other mode observes JalsaNoAction and re-renders from the
 * view model's current state, ignoring the action itself.
 */
public final class FormBinder implements Observer {
    public final int mode;
    public final ForgotPasswordFragment fragment;
    public final EditText emailField;
    public final TextView headerView;
    public final TextView errorView;

    public FormBinder(ForgotPasswordFragment fragment, EditText emailField, TextView headerView, TextView errorView, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.emailField = emailField;
        this.headerView = headerView;
        this.errorView = errorView;
    }

    @Override
    public final void onChanged(Object event) {
        switch (mode) {
            case 0:
                AuthUiState state = (AuthUiState) event;
                this.fragment.updateUi(state, this.emailField, this.headerView, this.errorView);
                break;
            default:
                JalsaNoAction action = (JalsaNoAction) event;
                AuthUiState currentState = fragment.getViewModel().uiState.getValue();
                // getValue is null until a first state has been set; in that case an action causes
                // no redraw.
                if (currentState != null) {
                    fragment.updateUi(currentState, this.emailField, this.headerView, this.errorView);
                }
                break;
        }
    }
}
