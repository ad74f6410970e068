package app.listeners;

import com.fenrivel.haloswan.ui.AccountOtherActivity;

import ui.ExpiryCheck;

// Confirm button of the first delete-account dialog: opens the keyword dialog for the captured session generation.
public final class ConfirmClickListener implements ExpiryCheck {
    public final AccountOtherActivity activity;
    public final long generation;
    public final int kind;

    public ConfirmClickListener(AccountOtherActivity activity, long generation, int kind) {
        this.activity = activity;
        this.generation = generation;
        this.kind = kind;
    }

    @Override
    public void invoke() {
        AccountOtherActivity activity = this.activity;
        // The keyword dialog is offered only while the session the tap was made under is current.
        if (!activity.isFinishing() && activity.sessionState.isLoggedIn() && generation == activity.sessionState.currentGeneration()) {
            activity.showDeleteDialog(generation);
        }
    }
}
