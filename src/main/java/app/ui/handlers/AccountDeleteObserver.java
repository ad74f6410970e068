/*
 * Keeps the account screen in step with each PurchaseSnapshot the view model publishes: the delete
 * button, the progress view, the error text and a toast for new errors. A successful deletion
 * shows a success dialog whose OK button is a second instance of this class, used only through
 * invoke to finish the activity. When the session generation no longer matches the one the screen
 * was entered with, it posts a finish instead.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.Toast;

import androidx.lifecycle.Observer;

import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.helper.DialogBuilder;
import com.fenrivel.haloswan.helper.DialogFactory;
import com.fenrivel.haloswan.ui.AccountOtherActivity;

import app.auth.AuthManager;
import ui.ExpiryCheck;

public final class AccountDeleteObserver implements Observer, ExpiryCheck {
    public final AccountOtherActivity activity;

    public AccountDeleteObserver(AccountOtherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void invoke() {
        // Runs as the success dialog's positive action; activity is the screen to close.
        this.activity.finish();
    }

    @Override
    public void onChanged(Object obj) {
        PurchaseSnapshot purchaseSnapshot = (PurchaseSnapshot) obj;
        AccountOtherActivity accountOtherActivity = this.activity;
        AuthManager authManager = accountOtherActivity.sessionState;
        View deleteButton = accountOtherActivity.deleteAccountButton;
        boolean submitted = purchaseSnapshot.loading;
        int messageRes = purchaseSnapshot.errorMessageRes;
        // The button stays disabled during a request and after any logout or session change, so a
        // second deletion cannot start from a stale screen.
        deleteButton.setEnabled(!submitted && authManager.isLoggedIn() && accountOtherActivity.entryGeneration == authManager.currentGeneration());
        accountOtherActivity.progressView.setVisibility(purchaseSnapshot.loading ? View.VISIBLE : View.GONE);
        accountOtherActivity.errorText.setVisibility(messageRes != 0 ? View.VISIBLE : View.GONE);
        if (messageRes != 0) {
            accountOtherActivity.errorText.setText(messageRes);
            long timestamp = purchaseSnapshot.timestamp;
            // Only toast an error that is newer than the last one shown.
            if (timestamp > accountOtherActivity.lastError) {
                // For example, with lastError 7 a snapshot delivered again with timestamp 7 keeps
                // its error text but shows no second toast.
                accountOtherActivity.lastError = timestamp;
                // The old toast is cancelled first so repeated errors replace each other instead
                // of queuing.
                Toast previousToast = accountOtherActivity.toast;
                if (previousToast != null) {
                    previousToast.cancel();
                }

                accountOtherActivity.toast = Toast.makeText(accountOtherActivity.getApplicationContext(), messageRes, Toast.LENGTH_SHORT);
                accountOtherActivity.toast.show();
            }
        }

        // Success: deletionCompleted stops the delayed finish in AccountOtherRunnable, -1 is
        // RESULT_OK, and OK on the dialog finishes through invoke.
        if (purchaseSnapshot.completed) {
            accountOtherActivity.deletionCompleted = true;
            accountOtherActivity.viewModel.publish(false);
            accountOtherActivity.setResult(-1);
            DialogBuilder builder = DialogFactory.success(accountOtherActivity);
            builder.setMessage(R.string.profile_delete_success);
            builder.setPositiveButton(android.R.string.ok, new AccountDeleteObserver(accountOtherActivity));
            accountOtherActivity.dialog = builder.show();
        } else if (accountOtherActivity.entryGeneration != authManager.currentGeneration()) {
            // Posting rather than finishing here defers the exit until this observer returns; the
            // runnable then finishes unless a deletion completed meanwhile or the activity is
            // already finishing.
            accountOtherActivity.deleteAccountButton.post(new AccountOtherRunnable(accountOtherActivity, 1));
        }

    }
}
