package app.ui.actions;

import com.fenrivel.haloswan.ui.UserProfileActivity;

import app.auth.AuthManager;
import ui.ExpiryCheck;

// Confirm button of the profile's sign-out dialog: signs out the session the dialog was opened for.
public final class ProfileDialogAction implements ExpiryCheck {
    public final UserProfileActivity activity;
    public final long generation;
    public final int kind;

    public ProfileDialogAction(UserProfileActivity activity, long generation, int kind) {
        this.activity = activity;
        this.generation = generation;
        this.kind = kind;
    }

    @Override
    public void invoke() {
        AuthManager authManager = activity.accountSession;
        // A session that changed while the dialog was open is left alone.
        if (!authManager.isLoggedIn() || generation != authManager.currentGeneration()) {
            return;
        }
        authManager.logout();
        if (activity.viewModel != null) {
            activity.viewModel.onSessionChanged(false);
        }
    }
}
