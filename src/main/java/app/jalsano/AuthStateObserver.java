/*
 * Routes LiveData updates into RegisterFragment.updateRegisterState, so the code, new-password,
 * confirm, message and resend views are redrawn from one AuthUiState. The same five views are
 * captured once at construction, and both observer roles end in that one fragment call with them.
 */
package app.jalsano;

import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.fenrivel.haloswan.ui.auth.AuthUiState;
import com.fenrivel.haloswan.ui.auth.JalsaNoAction;
import com.fenrivel.haloswan.ui.auth.RegisterFragment;

/**
 * Redraws the register form. Mode 0 receives the new AuthUiState directly; other modes receive a
 * JalsaNoAction and re-read the current state.
 */
public final class AuthStateObserver implements Observer {
    /**
     * A value of 0 selects the state-observer path; every other value selects the action path in
     * onChanged.
     */
    public final int mode;
    public final RegisterFragment owner;
    public final EditText pCode;
    public final EditText pNewPassword;
    public final EditText pConfirmNewPassword;
    public final TextView message;
    public final TextView resendCode;
    public AuthStateObserver(RegisterFragment owner, EditText pCode, EditText pNewPassword, EditText pConfirmNewPassword, TextView message, TextView resendCode, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.pCode = pCode;
        this.pNewPassword = pNewPassword;
        this.pConfirmNewPassword = pConfirmNewPassword;
        this.message = message;
        this.resendCode = resendCode;
    }

    @Override
    public final void onChanged(Object v) {
        switch (mode) {
            case 0: {
                TextView resendCode = this.resendCode;
                AuthUiState state = (AuthUiState)v;
                owner.updateRegisterState(state, pCode, pNewPassword, pConfirmNewPassword, message, resendCode);
                break;
            }
            default: {
                JalsaNoAction action = (JalsaNoAction)v;
                RegisterFragment owner = this.owner;
                // The action payload is not used; the redraw reads the view model's latest state
                // instead. A LiveData with no value yet yields null, and then nothing is redrawn.
                AuthUiState state = owner.getViewModel().uiState.getValue();
                if (state != null) {
                    owner.updateRegisterState(state, pCode, pNewPassword, pConfirmNewPassword, message, resendCode);
                }
                break;
            }
        }
    }
}
