/*
 * Starts social sign-in from the login form. Both modes hide the keyboard for the stored view,
 * then ask the activity's view model to request the GOOGLE action (mode 0) or the APPLE action
 * (any other mode). Each request passes an AuthRunnable in mode 1 or 2, which performs the actual
 * launch. The fragment must be attached to a JalsaNoActivity, otherwise requireActivity or the
 * cast throws.
 */
package app.jalsano;

import android.view.View;

import com.fenrivel.haloswan.ui.auth.LoginFragment;
import com.fenrivel.haloswan.ui.auth.JalsaNoAction;
import com.fenrivel.haloswan.ui.auth.JalsaNoActivity;
import com.fenrivel.haloswan.ui.auth.JalsaNoViewModel;

public final class SocialSignInListener implements View.OnClickListener {
    public final int mode;
    public final LoginFragment fragment;
    public final View view;

    public SocialSignInListener(LoginFragment fragment, View view, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                this.fragment.hideKeyboard(this.view);
                JalsaNoViewModel viewModel = ((JalsaNoActivity) this.fragment.requireActivity()).viewModel;
                viewModel.getClass();
                AuthRunnable authRunnable = new AuthRunnable(viewModel, 1);
                viewModel.requestAction(JalsaNoAction.GOOGLE, authRunnable);
                break;
            default:
                this.fragment.hideKeyboard(this.view);
                viewModel = ((JalsaNoActivity) this.fragment.requireActivity()).viewModel;
                viewModel.getClass();
                authRunnable = new AuthRunnable(viewModel, 2);
                viewModel.requestAction(JalsaNoAction.APPLE, authRunnable);
                break;
        }
    }
}
