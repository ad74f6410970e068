/*
 * Routes a view's clicks to JalsaNoActivity: mode 0 runs the back handling, and any other mode
 * opens the cancel-sign-in confirmation dialog.
 */
package app.jalsano;

import android.view.View;

import com.fenrivel.haloswan.ui.auth.JalsaNoActivity;

public final class HeaderClickListener implements View.OnClickListener {
    public final int mode;
    public final JalsaNoActivity activity;

    public HeaderClickListener(JalsaNoActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                int i = JalsaNoActivity.UNSET_CODE;
                this.activity.handleBackPressed();
                break;
            default:
                i = JalsaNoActivity.UNSET_CODE;
                this.activity.showCancelSignInDialog();
                break;
        }
    }
}
