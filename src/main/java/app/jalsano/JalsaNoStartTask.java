/*
 * Runs one of three small jobs on the sign-in activity, picked by mode: give up on the fallback
 * and show Google as unavailable, queue a Google sign-in through the view model, or drop the
 * fallback dialog reference.
 */
package app.jalsano;


import com.fenrivel.haloswan.ui.auth.JalsaNoAction;
import com.fenrivel.haloswan.ui.auth.JalsaNoActivity;
import com.fenrivel.haloswan.ui.auth.JalsaNoViewModel;
import com.fenrivel.haloswan.ui.auth.provider.GoogleCredentialCoordinator;

public final class JalsaNoStartTask implements Runnable {

    public final int mode;
    public final JalsaNoActivity activity;

    public JalsaNoStartTask(JalsaNoActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        JalsaNoActivity activity = this.activity;
        switch (mode) {
            case 0:
                // Does nothing unless the fallback is still active and the activity is alive, so a
                // late run after finishing or destruction touches no UI.
                if (!activity.fallbackActive || activity.isFinishing() || activity.isDestroyed()) {
                    break;
                }
                activity.disposables.cancelSignal();
                activity.cancelPendingRetry();
                activity.showGoogleUnavailable(GoogleCredentialCoordinator.UnavailableReason.REQUEST_FAILED);
                break;
            case 1:
                int unsetCode = JalsaNoActivity.UNSET_CODE;
                JalsaNoViewModel viewModel = activity.viewModel;
                viewModel.getClass();
                AuthRunnable runnable = new AuthRunnable(viewModel, 1);
                viewModel.requestAction(JalsaNoAction.GOOGLE, runnable);
                break;
            default:
                activity.fallbackDialog = null;
                break;
        }
    }

    /**
     * The string argument is ignored; this form always builds the Google sign-in task.
     */
    public JalsaNoStartTask(JalsaNoActivity activity, String ignored) {
        this.mode = 1;
        this.activity = activity;
    }
}
