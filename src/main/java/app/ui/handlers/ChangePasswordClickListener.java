/*
 * Click handler for the change-password screen, selected by type: 0 and 1 close it, 2 submits
 * through the activity, and any other value asks the view model to submit directly.
 */
package app.ui.handlers;

import android.view.View;

import com.fenrivel.haloswan.ui.ChangePasswordActivity;
import com.fenrivel.haloswan.ui.ChangePasswordState;
import com.fenrivel.haloswan.ui.ChangePasswordViewModel;

public final class ChangePasswordClickListener implements android.view.View.OnClickListener {
    public final int type;
    public final ChangePasswordActivity activity;

    public ChangePasswordClickListener(ChangePasswordActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0: {
                ChangePasswordActivity changePasswordActivity = this.activity;
                // Types 0 and 1 behave identically; both simply finish the activity.
                changePasswordActivity.finish();
                return;
            }
            case 1: {
                ChangePasswordActivity changePasswordActivity2 = this.activity;
                changePasswordActivity2.finish();
                return;
            }
            case 2: {
                ChangePasswordActivity changePasswordActivity3 = this.activity;
                changePasswordActivity3.submitPasswordChange();
                return;
            }
            default: {
                ChangePasswordViewModel viewModel = activity.viewModel;
                ChangePasswordState snapshot = viewModel.state.getValue();
                // A missing state counts as idle, so the first click submits; a click while the
                // phase is SUBMITTING is ignored, so no duplicate request starts.
                if (snapshot == null || snapshot.phase != ChangePasswordViewModel.Phase.SUBMITTING) {
                    viewModel.submit();
                }
            }
        }
    }
}
