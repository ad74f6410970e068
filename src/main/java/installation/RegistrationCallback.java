/*
 * Completes a task with the installation's FID once its status is UNREGISTERED, REGISTERED or
 * REGISTER_ERROR, and returns false for any other status and for every failure.
 */
package installation;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.installations.local.PersistedInstallation;

import registration.OfferIdentity;

public final class RegistrationCallback implements StateListener {
    public final TaskCompletionSource taskSource;

    public RegistrationCallback(TaskCompletionSource taskSource) {
        this.taskSource = taskSource;
    }

    @Override
    public final boolean onFailure(Exception e) {
        return false;
    }

    @Override
    public final boolean onStateChanged(OfferIdentity entry) {
        if (entry.status != PersistedInstallation.RegistrationStatus.UNREGISTERED && entry.status != PersistedInstallation.RegistrationStatus.REGISTERED && entry.status != PersistedInstallation.RegistrationStatus.REGISTER_ERROR) {
            return false;
        } else {
            // trySetResult leaves an already completed task unchanged, so a later matching state
            // can't replace the first FID.
            this.taskSource.trySetResult(entry.fid);
            return true;
        }
    }
}
