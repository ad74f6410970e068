package app.base;

import com.fenrivel.haloswan.ui.DeviceManagementActivity;

import ui.ExpiryCheck;

// Confirm button of the remove-device dialog: marks the device as pending removal and removes it.
public final class RemoveDeviceClickListener implements ExpiryCheck {
    public final DeviceManagementActivity activity;
    public final boolean isCurrentDevice;
    public final String deviceId;

    public RemoveDeviceClickListener(DeviceManagementActivity activity, boolean isCurrentDevice, String deviceId) {
        this.activity = activity;
        this.isCurrentDevice = isCurrentDevice;
        this.deviceId = deviceId;
    }

    @Override
    public void invoke() {
        DeviceManagementActivity activity = this.activity;
        // The session is rechecked at tap time, since it may have ended while the dialog was open.
        if (!activity.deviceViewModel.isSessionValid()) {
            return;
        }
        activity.confirmationKey = null;
        activity.pendingRemovalKey = deviceId;
        activity.removalConfirmed = false;
        activity.deviceViewModel.removeDevice(deviceId, isCurrentDevice);
    }
}
