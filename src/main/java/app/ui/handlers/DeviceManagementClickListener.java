/*
 * Handles the buttons of the device management screen by a code chosen at construction. Code 0
 * closes the activity. Code 1, and every other value through the default branch, asks the device
 * view model to fetch the list again, so an unknown code acts as a reload.
 */
package app.ui.handlers;

import android.view.View;

import com.fenrivel.haloswan.ui.DeviceManagementActivity;

public final class DeviceManagementClickListener implements View.OnClickListener {

    public final int action;
    public final DeviceManagementActivity activity;

    public DeviceManagementClickListener(DeviceManagementActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        DeviceManagementActivity activity = this.activity;
        switch (action) {
            case 0:
                activity.finish();
                return;
            case 1:
                activity.deviceViewModel.fetchDevices();
                return;
            default:
                activity.deviceViewModel.fetchDevices();
                return;
        }
    }
}
