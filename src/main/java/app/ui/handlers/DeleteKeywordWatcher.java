/*
 * Enables the delete dialog's confirm button only while the typed text matches the delete keyword
 * string resource.
 */
package app.ui.handlers;

import android.text.Editable;
import android.text.TextWatcher;

import androidx.appcompat.app.AlertDialog;

import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.ui.AccountOtherActivity;

public final class DeleteKeywordWatcher implements TextWatcher {
    public final AccountOtherActivity activity;
    public final AlertDialog dialog;

    public DeleteKeywordWatcher(AccountOtherActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    /**
     * Leading and trailing spaces are trimmed but letter case is kept, so the keyword surrounded
     * by spaces matches while a different case does not; the check reruns after every edit.
     */
    @Override
    public final void afterTextChanged(Editable editable) {
        // The confirm button is enabled only once the exact keyword has been typed.
        this.dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setEnabled(activity.getString(R.string.profile_delete_keyword).equals(editable.toString().trim()));
    }

    /**
     * Only the final text matters, so this and onTextChanged do nothing.
     */
    @Override
    public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

    }

    @Override
    public final void onTextChanged(CharSequence sequence, int start, int before, int count) {

    }
}
