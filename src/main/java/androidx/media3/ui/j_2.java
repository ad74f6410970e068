package androidx.media3.ui;

import android.view.View;

import app.authflow.AuthManager;
import app.authflow.AuthTransaction;
import app.jalsano.AuthBaseFragment;
import app.responses.ResponseCallback;

import com.fenrivel.haloswan.ui.auth.JalsaNoActivity;
import com.fenrivel.haloswan.ui.auth.JalsaNoViewModel;
import com.fenrivel.haloswan.ui.auth.ResendCodeCallback;

import org.json.JSONObject;

/**
 * Buttons of the native sign-in screens, chosen by kind: 23 and 25 go back to LOGIN from the
 * forgot-password and register forms, 24 leaves the password-reset success screen for LOGIN, 26
 * asks for a new verification code (/verification/resend) for the current transaction.
 */
public final class j_2 implements View.OnClickListener {
    public final Object target;
    public final int kind;

    public j_2(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (this.kind) {
            case 24: {
                JalsaNoActivity activity = (JalsaNoActivity) ((androidx.fragment.app.Fragment) this.target).requireActivity();
                activity.passwordResetComplete = false;
                activity.viewModel.showScreenWithMessage(JalsaNoViewModel.Screen.LOGIN, null);
                return;
            }
            case 26: {
                JalsaNoViewModel viewModel = ((AuthBaseFragment) this.target).getViewModel();
                long requestId = viewModel.startLoading(viewModel.currentState().message, false);
                AuthManager manager = viewModel.bootstrap;
                ResendCodeCallback callback = new ResendCodeCallback(viewModel, requestId);
                AuthTransaction transaction = manager.currentTransaction(callback);
                // Nothing is sent without a current transaction; the callback has the failure.
                if (transaction != null) {
                    manager.config.post(transaction.transactionId, transaction.challengeToken, "/verification/resend", new JSONObject(), new ResponseCallback(manager, transaction, callback, 22));
                }
                return;
            }
            default:
                ((AuthBaseFragment) this.target).getViewModel().showScreenWithMessage(JalsaNoViewModel.Screen.LOGIN, null);
                return;
        }
    }
}
