/*
 * Click handler for the user-profile screen whose type picks the action. The password, device and
 * account screens open only for a logged-in session and through the activity's result launcher, so
 * the profile screen receives their results. Logout first asks for confirmation; other types
 * refresh, open the Play subscription page, show a notice, close the screen or start payment.
 */
package app.ui.handlers;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.auth.account.HaloAccountPasswordApi;
import com.fenrivel.haloswan.helper.DialogBuilder;
import com.fenrivel.haloswan.helper.DialogFactory;
import com.fenrivel.haloswan.ui.AccountOtherActivity;
import com.fenrivel.haloswan.ui.ChangePasswordActivity;
import com.fenrivel.haloswan.ui.DeviceManagementActivity;
import com.fenrivel.haloswan.ui.PaymentActivity;
import com.fenrivel.haloswan.ui.UserProfileActivity;

import app.auth.AuthManager;
import password.PasswordModes;
import app.ui.actions.ProfileDialogAction;
import app.teltetor.VpnManager;

public final class UserProfileClickListener implements View.OnClickListener {
    public final int type;
    public final UserProfileActivity activity;

    public UserProfileClickListener(UserProfileActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int type = this.type;
        UserProfileActivity activity = this.activity;
        switch (type) {
            case 0: {
                AuthManager authManager = activity.accountSession;
                boolean loggedIn = authManager.isLoggedIn();
                String provider = authManager.getAccessToken();
                if (loggedIn) {
                    // Change password opens only when PasswordModes gives the CHANGE mode for the
                    // session's access token; any other mode makes the click do nothing.
                    if (PasswordModes.modeFor(provider) == HaloAccountPasswordApi.Mode.CHANGE) {
                        activity.resultLauncher.launch(new Intent(activity, ChangePasswordActivity.class));
                    }
                }
                return;
            }
            case 1:
                if (activity.accountSession.isLoggedIn()) {
                    activity.resultLauncher.launch(new Intent(activity, DeviceManagementActivity.class));
                }
                return;
            case 2:
                activity.viewModel.refresh(true);
                return;
            case 3: {
                AuthManager authManager = activity.accountSession;
                if (authManager.isLoggedIn()) {
                    Dialog dialog = activity.dialog;
                    // A dialog that is still showing blocks a second one, so repeated taps do not
                    // stack logout confirmations.
                    if (dialog == null || !dialog.isShowing()) {
                        // The generation read when the dialog opens is handed to the logout action
                        // built below with type 4.
                        long generation = authManager.currentGeneration();
                        DialogBuilder builder = DialogFactory.normal(activity);
                        Context context = builder.context;
                        builder.title = context.getString(R.string.auth_logout);
                        builder.setMessage(R.string.auth_logout_confirm);
                        builder.negativeText = context.getString(android.R.string.cancel);
                        // cancelable lets Back or an outside touch dismiss the dialog without
                        // running the positive action.
                        builder.cancelable = true;
                        builder.setPositiveButton(R.string.auth_logout, new ProfileDialogAction(activity, generation, 4));
                        activity.dialog = builder.show();
                    }
                }
                return;
            }
            case 4:
                if (activity.accountSession.isLoggedIn()) {
                    activity.resultLauncher.launch(new Intent(activity, AccountOtherActivity.class));
                }
                return;
            case 5: {
                activity.openUrl(new Uri.Builder().scheme("https").authority("play.google.com")
                        .path("/store/account/subscriptions").appendQueryParameter("sku", VpnManager.getInstance().planKey)
                        .appendQueryParameter("package", activity.getPackageName()).build().toString());
                return;
            }
            case 6: {
                DialogBuilder builder = DialogFactory.normal(activity);
                // Shows a plain notice with no buttons set here, stored in activity.dialog like
                // the logout confirmation.
                builder.setMessage(R.string.profile_managed_on_ios);
                activity.dialog = builder.show();
                return;
            }
            case 7: {
                activity.finish();
                return;
            }
            case 8: {
                activity.startJalsaNo();
                return;
            }
            default: {
                // Any type above 8 opens the payment screen.
                PaymentActivity.start(activity);
                return;
            }
        }
    }
}
