/*
 * Handles the result of MainActivity's VPN permission request. The outcome is stored in the VPN
 * manager's settings and, on a grant, also saved to shared preferences. The permission helper's
 * waiting state is then settled. A grant runs the helper's deferred action. A denial posts an
 * event, shows an error and moves the host activity to state 4.
 */
package app.ui.handlers;

import android.content.Context;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.ui.MainActivity;

import org.greenrobot.eventbus.EventBus;

import app.permission.VpnPermissionHelper;
import app.events.PermissionDenied;
import app.teltetor.ServerSwitcher;
import app.teltetor.VpnManager;

public final class VpnPermissionResultHandler implements ActivityResultCallback {
    public final MainActivity activity;

    public VpnPermissionResultHandler(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        int requestCode = MainActivity.REQUEST_CODE;
        // -1 is Activity.RESULT_OK; every other code, a cancel included, counts as a denial.
        boolean z = ((ActivityResult) obj).getResultCode() == -1;
        VpnManager.getInstance().settings.vpnAllowed = z;
        MainActivity mainActivity = activity;
        if (z) {
            // Only a grant is written, so a denial leaves the stored preference as it was.
            mainActivity.getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE).edit().putBoolean("settings_allow_use_vpn", true).apply();
        }
        VpnPermissionHelper offerStateStore = mainActivity.vpnPermissionHelper;
        // With no permission helper, nothing happens beyond setting the flag.
        if (offerStateStore != null) {
            offerStateStore.requesting = false;
            Runnable runnable = offerStateStore.pendingAction;
            // On a grant the deferred action runs once. pendingAction is cleared on both paths so
            // that action never runs twice.
            if (z) {
                if (runnable != null) {
                    runnable.run();
                }
                offerStateStore.pendingAction = null;
                return;
            }
            EventBus.getDefault().post(new PermissionDenied());
            offerStateStore.showError(R.string.vpn_not_supported_no_permission);
            // The host comes from the helper's grant callback, not from this handler's activity
            // field. The switcher is told of the denial only when one exists.
            MainActivity host = (MainActivity) offerStateStore.grantCallback.activity;
            ServerSwitcher switcher = host.serverSwitcher;
            if (switcher != null) {
                switcher.onPermissionDenied();
            }
            host.setState(4);
            offerStateStore.pendingAction = null;
        }
    }
}
