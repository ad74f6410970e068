/*
 * Clears the activity's reference to the keyword input when the delete dialog that owns it is
 * dismissed.
 */
package app.ui.handlers;

import android.content.DialogInterface;

import androidx.appcompat.widget.AppCompatEditText;

import com.fenrivel.haloswan.ui.AccountOtherActivity;

public final class AccountKeywordDismissListener implements DialogInterface.OnDismissListener {
    public final AccountOtherActivity activity;
    public final AppCompatEditText input;

    public AccountKeywordDismissListener(AccountOtherActivity activity, AppCompatEditText input) {
    	this.activity = activity;
    	this.input = input;
	}

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        AppCompatEditText autoCompleteTextView = this.input;
        AccountOtherActivity accountOtherActivity = this.activity;
        // The identity check keeps a dismissal of an older dialog from clearing the input of a
        // newer one that replaced it.
        if (accountOtherActivity.keywordInput == autoCompleteTextView) {
            accountOtherActivity.keywordInput = null;
        }

    }
}
