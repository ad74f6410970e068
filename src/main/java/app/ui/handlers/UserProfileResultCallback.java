/*
 * Two callbacks for the user-profile screen in one class: as an Observer it binds each published
 * PurchaseSnapshot to the activity, and as an activity-result callback it reacts to screens the
 * profile launched, chosen by requestCode.
 */
package app.ui.handlers;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.lifecycle.Observer;

import com.fenrivel.haloswan.ui.UserProfileActivity;

public final class UserProfileResultCallback implements ActivityResultCallback<ActivityResult>, Observer {
    public final int requestCode;
    public final UserProfileActivity activity;

    public UserProfileResultCallback(UserProfileActivity activity, int requestCode) {
        this.requestCode = requestCode;
        this.activity = activity;
    }

    @Override
    public void onChanged(Object value) {
        PurchaseSnapshot snapshot = (PurchaseSnapshot) value;
        activity.bindState(snapshot);
    }

    @Override
    public void onActivityResult(ActivityResult value) {
        int requestCode = this.requestCode;
        ActivityResult snapshot2 = (ActivityResult) value;
        switch (requestCode) {
            case 0: {
                UserProfileActivity activity = this.activity;
                SubscriptionViewModel viewModel = activity.viewModel;
                if (viewModel != null) {
                    // The view model is told whether the launched screen returned RESULT_OK (-1).
                    viewModel.onSessionChanged(snapshot2.getResultCode() == -1);
                }

                if (activity.getIntent().getBooleanExtra("com.fenrivel.haloswan.extra.RETURN_AFTER_LOGIN", false)) {
                    // The caller gets RESULT_OK only if the screen returned OK and the session is
                    // logged in now; for example, OK followed by a logged-out session yields 0,
                    // RESULT_CANCELED.
                    int resultCode = (snapshot2.getResultCode() == -1 && activity.accountSession.isLoggedIn()) ? -1 : 0;
                    activity.setResult(resultCode);
                    activity.finish();
                }
                break;
            }
            default: {
                SubscriptionViewModel viewModel2 = this.activity.viewModel;
                if (viewModel2 != null) {
                    // Other launched screens trigger a refresh whose flag says whether they
                    // returned RESULT_OK.
                    viewModel2.refresh(snapshot2.getResultCode() == -1);
                }
            }
        }
    }
}
