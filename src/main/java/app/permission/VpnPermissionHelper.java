package app.permission;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;

import app.lifecycle.ActivityCallback;

/**
 * The VPN consent request of a screen: the launcher of the system consent dialog, whether a
 * request is in flight, and the task waiting for its result (VpnActionDispatcher fills these).
 */
public final class VpnPermissionHelper {
    public final Activity host;
    public final ActivityResultLauncher<Intent> launcher;
    /** Holds the screen that is told when consent is granted. */
    public final ActivityCallback grantCallback;
    public boolean requesting;
    public Runnable pendingAction;

    public VpnPermissionHelper(Activity host, ActivityResultLauncher<Intent> launcher) {
        this.host = host;
        this.launcher = launcher;
        this.grantCallback = new ActivityCallback(host);
    }

    /** Shows why the VPN cannot be used (a message resource). */
    public void showError(int messageId) {
        if (host.isFinishing() || host.isDestroyed()) {
            return;
        }
        Toast.makeText(host, messageId, Toast.LENGTH_LONG).show();
    }

    /**
     * The result of the consent dialog: the waiting task runs once on a grant and is dropped on a
     * refusal.
     */
    public void onResult(boolean granted) {
        Runnable action = pendingAction;
        requesting = false;
        pendingAction = null;
        if (granted && action != null) {
            action.run();
        }
    }
}
