/*
 * Click handler for the account screen whose action code picks the job. Action 0 triggers the back
 * dispatcher, and any other value opens a danger-style confirmation for deleting the profile.
 */
package app.ui.handlers;

import android.content.Context;
import android.view.View;

import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.helper.DialogBuilder;
import com.fenrivel.haloswan.helper.DialogFactory;
import com.fenrivel.haloswan.ui.AccountOtherActivity;

import app.auth.AuthManager;
import app.listeners.ConfirmClickListener;

public final class AccountOtherClickListener implements View.OnClickListener {
    public final int action;
    public final AccountOtherActivity activity;

    public AccountOtherClickListener(AccountOtherActivity accountOtherActivity, int i) {
        this.action = i;
        this.activity = accountOtherActivity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        AccountOtherActivity accountOtherActivity = this.activity;
        switch (i) {
            case 0: {
                int i2 = AccountOtherActivity.DEFAULT_VALUE;
                accountOtherActivity.getOnBackPressedDispatcher().onBackPressed();
                return;
            }
            default: {
                AuthManager authManager = accountOtherActivity.sessionState;
                // The dialog opens only when the user is logged in and the screen's
                // entryGeneration still equals the AuthManager's current generation; otherwise the
                // click does nothing.
                if (authManager.isLoggedIn() && accountOtherActivity.entryGeneration == authManager.currentGeneration()) {
                    // The value passed on as userId is currentGeneration(), the same number just
                    // compared, so the confirm listener gets the generation the check passed with.
                    long userId = authManager.currentGeneration();
                    DialogBuilder builder = DialogFactory.danger(accountOtherActivity);
                    Context context = builder.context;
                    builder.title = context.getString(R.string.profile_delete_confirm_title);
                    builder.setMessage(R.string.profile_delete_confirm_msg);
                    builder.negativeText = context.getString(android.R.string.cancel);
                    builder.cancelable = true;
                    builder.setPositiveButton(R.string.profile_delete_account, new ConfirmClickListener(accountOtherActivity, userId, 1));
                    // The shown dialog is stored on the activity and replaces any earlier
                    // reference in that field.
                    accountOtherActivity.dialog = builder.show();
                }
                return;
            }
        }
    }
}
