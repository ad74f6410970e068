/*
 * Deferred work for the account screen, chosen by type: 0 reopens the delete dialog and any other
 * value finishes the activity.
 */
package app.ui.handlers;

import com.fenrivel.haloswan.ui.AccountOtherActivity;

import app.auth.AuthManager;

public final class AccountOtherRunnable implements Runnable {
    public final int type;
    public final AccountOtherActivity activity;

    public AccountOtherRunnable(AccountOtherActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                AccountOtherActivity accountOtherActivity = this.activity;
                AuthManager authManager = accountOtherActivity.sessionState;
                PurchaseSnapshot purchaseSnapshot = (PurchaseSnapshot) accountOtherActivity.viewModel.applyCachedState.getValue();
                // Reopens only if the activity is alive, the session is unchanged since entry, a
                // snapshot has been published, no request is loading and the account is not
                // already deleted; a null snapshot counts as not ready.
                if (!accountOtherActivity.isFinishing() && !accountOtherActivity.isDestroyed() && authManager.isLoggedIn() && accountOtherActivity.entryGeneration == authManager.currentGeneration() && purchaseSnapshot != null && !purchaseSnapshot.loading && !accountOtherActivity.deletionCompleted) {
                    accountOtherActivity.showDeleteDialog(accountOtherActivity.entryGeneration);
                }
                break;
            }
            default: {
                AccountOtherActivity accountOtherActivity2 = this.activity;
                // deletionCompleted wins over this finish, so the success dialog stays up and its
                // own OK button closes the screen.
                if (!accountOtherActivity2.deletionCompleted && !accountOtherActivity2.isFinishing()) {
                    accountOtherActivity2.finish();
                }
                break;
            }
        }
    }
}
