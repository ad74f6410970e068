/*
 * Opens the device removal dialog when a device row is tapped. It passes the activity's
 * showRemoveDialog the name, id and current-device flag that were fixed when the listener was
 * built for that row.
 */
package app.ui.handlers;

import android.view.View;

import com.fenrivel.haloswan.ui.DeviceManagementActivity;

public final class DeviceActionClickListener implements View.OnClickListener {

    public final DeviceManagementActivity activity;
    public final String deviceName;
    public final String deviceId;
    public final boolean isCurrent;

    public DeviceActionClickListener(DeviceManagementActivity activity, String deviceName, String deviceId, boolean isCurrent) {
        this.activity = activity;
        this.deviceName = deviceName;
        this.deviceId = deviceId;
        this.isCurrent = isCurrent;
    }

    @Override
    public final void onClick(View view) {
        this.activity.showRemoveDialog(deviceName, deviceId, isCurrent);
    }
}
