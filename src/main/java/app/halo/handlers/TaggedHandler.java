/*
 * Sends RxJava, LiveData and activity-result callbacks on to app screens and services, choosing
 * the receiver by the wrapped target and, in onChanged, by kind. accept rebuilds the VPN manager's
 * default server title from the cached server list. onChanged draws a state object onto the about,
 * change-password or device-management screen. The other two methods pass their call straight to
 * the target. Each onChanged branch reads and writes bookkeeping fields on its activity, such as
 * toast handles, last-error markers and pending device keys, so state updates must arrive one at a
 * time on the UI thread, as LiveData delivers them.
 */
package app.halo.handlers;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;

import io.reactivex.functions.Consumer;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.auth.account.HaloAccountPasswordApi;
import com.fenrivel.haloswan.ui.AboutActivity;
import com.fenrivel.haloswan.ui.ChangePasswordActivity;
import com.fenrivel.haloswan.ui.ChangePasswordState;
import com.fenrivel.haloswan.ui.ChangePasswordViewModel;
import com.fenrivel.haloswan.ui.DeviceManagementActivity;
import com.fenrivel.haloswan.ui.VpnProfileControlActivity;
import com.fenrivel.haloswan.ui.model.FirebaseServerResult;
import com.fenrivel.haloswan.ui.model.HaloServer;
import com.fenrivel.haloswan.ui.model.HaloServerTitle;

import app.teltetor.TimeUtils;
import app.teltetor.VpnManager;

import app.dispatch2.RunnableDispatcher;

import app.callbacks.VpnUtils;

import app.ui.handlers.DeviceActionClickListener;
import app.ui.handlers.DeviceListState;
import app.ui.handlers.SubscriptionState;

import java.text.DateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.strongswan.android.utils.SignUtils;

/**
 * One object serves many callback interfaces. Methods that switch on kind pick their branch by it,
 * and each branch casts target to the type it expects, so a kind paired with the wrong target
 * fails with ClassCastException. (The library roles no app code constructs stand in
 * leftout/app/halo/handlers/TaggedHandler.java.)
 */
public final class TaggedHandler implements Consumer, Observer, ui.ResultListener {
    /**
     * Chooses the onChanged branch: 10 for the about screen, 11 for the password screen, and any
     * other value for the device list. accept, onActivityResult2 and setCrashKey ignore it and
     * always cast target to their own type.
     */
    public final int kind;
    /**
     * Receiver of every callback; its runtime type must match the branch that kind or the called
     * method selects.
     */
    public final Object target;

    /**
     * Arguments come as target first, then kind, which is the reverse of the field order.
     */
    public TaggedHandler(Object obj, int kind) {
        this.kind = kind;
        this.target = obj;
    }

    /**
     * Ignores the emitted value apart from casting it to Integer, so a non-Integer emission throws
     * before any work is done.
     */
    @Override
    public void accept(Object obj) {
        VpnManager vpnManager = (VpnManager) this.target;
        Integer num = (Integer) obj;
        vpnManager.getClass();
        // Servers come from the local cache; a null server list makes the loop below throw.
        FirebaseServerResult result = VpnUtils.loadCachedServers();
        // One string is derived from the cache's client key and then passed with every non-null
        // server to decryptServerFields.
        String dData = SignUtils.getDData(result.clientKey);
        for (HaloServer haloServer : result.haloServers) {
            if (haloServer != null) {
                VpnManager.decryptServerFields(haloServer, dData);
            }
        }
        // The new title is stored on the manager before its fields are filled in, and it holds the
        // same list object as the cache result rather than a copy.
        HaloServerTitle haloServerTitle = new HaloServerTitle();
        vpnManager.defaultTitle = haloServerTitle;
        haloServerTitle.serverCountry = "recommend";
        haloServerTitle.connectType = 2;
        haloServerTitle.haloServers = result.haloServers;
    }

    /**
     * Sends the result unchanged to the profile-control activity's own onActivityResult.
     */
    @Override
    public void onActivityResult2(int requestCode, int resultCode, Intent intent) {
        ((VpnProfileControlActivity) this.target).onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * One LiveData emission maps to one redraw; each branch casts both target and obj, so a state
     * of the wrong type throws ClassCastException.
     */
    @Override
    public void onChanged(Object obj) {
        boolean inputsEnabled = true;
        int localError = 0;
        switch (this.kind) {
            case 10:
                AboutActivity aboutActivity = (AboutActivity) this.target;
                SubscriptionState subscriptionState = (SubscriptionState) obj;
                int aboutState = AboutActivity.DEFAULT_STATE;
                aboutActivity.showSubscriptionState(subscriptionState);
                return;
            case 11:
                ChangePasswordActivity changePasswordActivity = (ChangePasswordActivity) this.target;
                ChangePasswordState changePasswordState = (ChangePasswordState) obj;
                // After showSuccess has run once, the screen is frozen and later states are
                // ignored.
                if (!changePasswordActivity.successShown) {
                    ChangePasswordViewModel.UiError uiError = changePasswordState.uiError;
                    ChangePasswordViewModel.Phase phase = changePasswordState.phase;
                    HaloAccountPasswordApi.Mode mode = changePasswordState.mode;
                    ChangePasswordViewModel.UiError noError = ChangePasswordViewModel.UiError.NONE;
                    // errorToastRes remembers which error was last shown as a toast. Clearing it
                    // on NONE lets the same error toast again if it comes back later. A repeat of
                    // the same error in consecutive states does not toast twice.
                    if (uiError == noError) {
                        changePasswordActivity.errorToastRes = 0;
                    } else if (changePasswordActivity.errorToastRes != ChangePasswordActivity.getErrorMessageRes(uiError)) {
                        int errorMessageRes = ChangePasswordActivity.getErrorMessageRes(uiError);
                        changePasswordActivity.errorToastRes = errorMessageRes;
                        // Any earlier toast is cancelled so that error toasts replace each other
                        // instead of piling up.
                        Toast toast = changePasswordActivity.toast;
                        if (toast != null) {
                            toast.cancel();
                        }
                        Toast newToast = Toast.makeText(changePasswordActivity.getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT);
                        changePasswordActivity.toast = newToast;
                        newToast.show();
                    }
                    // SUCCESS skips every visibility and enable update below and gives the screen
                    // over to showSuccess.
                    if (phase == ChangePasswordViewModel.Phase.SUCCESS) {
                        changePasswordActivity.showSuccess(mode);
                    } else {
                        boolean loading = phase == ChangePasswordViewModel.Phase.LOADING;
                        boolean loadError = phase == ChangePasswordViewModel.Phase.LOAD_ERROR;
                        // The form appears only when the mode is known and the phase is neither
                        // LOADING nor LOAD_ERROR. For example, SUBMITTING with mode CHANGE shows
                        // the form and the submit spinner.
                        boolean formVisible = (mode == null || loading || loadError) ? false : true;
                        boolean submitting = phase == ChangePasswordViewModel.Phase.SUBMITTING;
                        changePasswordActivity.initialProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
                        changePasswordActivity.formScroll.setVisibility(formVisible ? View.VISIBLE : View.GONE);
                        changePasswordActivity.loadErrorContainer.setVisibility(loadError ? View.VISIBLE : View.GONE);
                        changePasswordActivity.submitProgress.setVisibility(submitting ? View.VISIBLE : View.GONE);
                        // Title, subtitle, current-password group and button label depend on the
                        // mode, so while the mode is null they keep whatever was set before. For
                        // example, CHANGE while SUBMITTING labels the button with the "changing"
                        // string.
                        if (mode != null) {
                            boolean changeMode = mode == HaloAccountPasswordApi.Mode.CHANGE;
                            changePasswordActivity.setTitleRes(changeMode ? R.string.account_password_change_title : R.string.account_password_set_title);
                            changePasswordActivity.subtitleText.setText(changeMode ? R.string.account_password_change_subtitle : R.string.account_password_set_subtitle);
                            changePasswordActivity.currentPasswordGroup.setVisibility(changeMode ? View.VISIBLE : View.GONE);
                            changePasswordActivity.submitButton.setText(changeMode ? submitting ? R.string.account_password_changing : R.string.account_password_change_action : submitting ? R.string.account_password_setting : R.string.account_password_set_action);
                        }
                        // Inputs stay editable only while the form is visible and no submit is
                        // running, so READY with a known mode enables them and SUBMITTING disables
                        // them.
                        if (!formVisible || submitting) {
                            inputsEnabled = false;
                        }
                        changePasswordActivity.currentPasswordInput.setEnabled(inputsEnabled);
                        changePasswordActivity.newPasswordInput.setEnabled(inputsEnabled);
                        changePasswordActivity.confirmPasswordInput.setEnabled(inputsEnabled);
                        changePasswordActivity.currentToggle.setEnabled(inputsEnabled);
                        changePasswordActivity.newToggle.setEnabled(inputsEnabled);
                        changePasswordActivity.confirmToggle.setEnabled(inputsEnabled);
                        changePasswordActivity.submitButton.setEnabled(inputsEnabled);
                        if (loadError) {
                            changePasswordActivity.loadErrorText.setText(ChangePasswordActivity.getErrorMessageRes(uiError));
                            TextView loadErrorText = changePasswordActivity.loadErrorText;
                            // setError is applied only when this error differs from the one last
                            // flagged on the activity, so repeated states do not mark the same
                            // error again.
                            if (uiError != noError && uiError != changePasswordActivity.uiError) {
                                changePasswordActivity.uiError = uiError;
                                loadErrorText.setError(loadErrorText.getText(), null);
                            }
                        } else if (phase == ChangePasswordViewModel.Phase.READY && uiError != noError) {
                            // A server error replaces any local validation message, which is
                            // dropped so it does not come back when the server error clears.
                            changePasswordActivity.localErrorRes = 0;
                            changePasswordActivity.formController.showError(ChangePasswordActivity.getErrorMessageRes(uiError));
                            TextView errorText = changePasswordActivity.errorText;
                            if (uiError != noError && uiError != changePasswordActivity.uiError) {
                                changePasswordActivity.uiError = uiError;
                                errorText.setError(errorText.getText(), null);
                            }
                            if (uiError == ChangePasswordViewModel.UiError.PASSWORD_MODE_CHANGED) {
                                View passwordInput = changePasswordActivity.currentPasswordInput;
                                Objects.requireNonNull(passwordInput);
                                // Queued on the field's message queue, so the task built with code
                                // 13 runs after this state has been fully applied.
                                passwordInput.post(new RunnableDispatcher(passwordInput, 13));
                            }
                        } else if (phase != ChangePasswordViewModel.Phase.READY || (localError = changePasswordActivity.localErrorRes) == 0) {
                            changePasswordActivity.localErrorRes = 0;
                            changePasswordActivity.formController.clearError();
                        } else {
                            // Only reached in READY with no server error but a stored local
                            // validation message, which is shown again.
                            changePasswordActivity.formController.showError(localError);
                        }
                    }
                }
                return;
            default:
                DeviceManagementActivity deviceManagementActivity = (DeviceManagementActivity) this.target;
                DeviceListState deviceListState = (DeviceListState) obj;
                int defaultState = DeviceManagementActivity.DEFAULT_STATE;
                // A finished state closes the screen at once and nothing else is drawn.
                if (deviceListState.finished) {
                    deviceManagementActivity.finish();
                    return;
                }
                boolean busy = deviceListState.loading;
                JSONObject data = deviceListState.data;
                int errorRes = deviceListState.errorRes;
                // While loading, the empty and retry controls are disabled. Retry is visible
                // exactly when there is an error, whether or not it is loading.
                deviceManagementActivity.loadingProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
                deviceManagementActivity.emptyText.setEnabled(!busy);
                deviceManagementActivity.retryButton.setEnabled(!busy);
                deviceManagementActivity.retryButton.setVisibility(errorRes != 0 ? View.VISIBLE : View.GONE);
                // Rows are rebuilt from scratch on every state, so no view from an earlier list
                // survives.
                deviceManagementActivity.devicesLayout.removeAllViews();
                if (data != null) {
                    JSONArray devices = data.optJSONArray("devices");
                    // If activeDeviceCount is missing, the length of the devices array is used.
                    // For example, two devices and maxDevices 5 give the limited summary with 2
                    // and 5, while maxDevices 0 or missing gives the unlimited summary with 2.
                    int activeCount = data.optInt("activeDeviceCount", devices != null ? devices.length() : 0);
                    int maxDevices = data.optInt("maxDevices", 0);
                    deviceManagementActivity.summaryText.setText(maxDevices > 0 ? deviceManagementActivity.getString(R.string.device_management_summary, new Object[]{Integer.valueOf(activeCount), Integer.valueOf(maxDevices)}) : deviceManagementActivity.getString(R.string.device_management_summary_unlimited, new Object[]{Integer.valueOf(activeCount)}));
                    if (devices == null || devices.length() == 0) {
                        deviceManagementActivity.emptyText.setText(R.string.device_management_empty);
                        deviceManagementActivity.emptyText.setVisibility(View.VISIBLE);
                    } else {
                        deviceManagementActivity.emptyText.setVisibility(View.GONE);
                        int index = 0;
                        while (index < devices.length()) {
                            // Array entries that are not JSON objects are skipped without
                            // producing a row.
                            JSONObject device = devices.optJSONObject(index);
                            if (device != null) {
                                View itemView = LayoutInflater.from(deviceManagementActivity).inflate(R.layout.item_account_device_binding, deviceManagementActivity.devicesLayout, false);
                                TextView nameView = (TextView) itemView.findViewById(R.id.tvDeviceName);
                                TextView detailsView = (TextView) itemView.findViewById(R.id.tvDeviceDetails);
                                TextView lastActiveView = (TextView) itemView.findViewById(R.id.tvLastActive);
                                View currentDeviceView = itemView.findViewById(R.id.tvCurrentDevice);
                                View removeButton = itemView.findViewById(R.id.btnRemoveDevice);
                                String deviceName = device.optString("deviceName");
                                String deviceModel = device.optString("deviceModel");
                                String unknownDevice = deviceManagementActivity.getString(R.string.device_management_unknown_device);
                                String displayName = TimeUtils.normalize(deviceName);
                                String modelName = TimeUtils.normalize(deviceModel);
                                // The name falls back to the model and then to the unknown-device
                                // string; optString yields an empty string for missing keys, so
                                // missing fields reach these fallbacks.
                                if (displayName.isEmpty()) {
                                    displayName = !modelName.isEmpty() ? modelName : unknownDevice;
                                }
                                nameView.setText(displayName);
                                String appName = device.optString("appName");
                                String platform = device.optString("platform");
                                String osVersion = device.optString("osVersion");
                                String appVersion = device.optString("appVersion");
                                String appLabel = TimeUtils.normalize(appName);
                                // Known app names are shown under their short labels
                                if ("HaloVPN Android".equalsIgnoreCase(appLabel)) {
                                    appLabel = "HaloSwan";
                                } else if ("HaloVPN Pro Android".equalsIgnoreCase(appLabel)) {
                                    appLabel = "HaloPro";
                                }
                                StringBuilder details = new StringBuilder();
                                // An empty label falls back to the raw platform, which the loop
                                // below then normalizes like the other parts.
                                if (appLabel.isEmpty()) {
                                    appLabel = platform;
                                }
                                // Empty parts are left out and the rest are joined with " | ". For
                                // example, a label "X", an empty OS version and app version "2.1"
                                // give "X | 2.1".
                                for (String part : new String[]{appLabel, osVersion, appVersion}) {
                                    String normalizedPart = TimeUtils.normalize(part);
                                    if (!normalizedPart.isEmpty()) {
                                        if (details.length() > 0) {
                                            details.append(" | ");
                                        }
                                        details.append(normalizedPart);
                                    }
                                }
                                String detailsText = details.toString();
                                detailsView.setText(detailsText);
                                // 8 and 0 are View.GONE and View.VISIBLE, so an empty details line
                                // takes no space.
                                detailsView.setVisibility(detailsText.isEmpty() ? 8 : 0);
                                String lastActiveAt = device.optString("lastActiveAt");
                                String lastActiveText;
                                try {
                                    // Expects an ISO-8601 instant and formats it with a medium
                                    // date and a short time. A missing value is the empty string,
                                    // which fails to parse like any malformed value and falls back
                                    // to the unknown-time text.
                                    lastActiveText = DateFormat.getDateTimeInstance(2, 3).format(Date.from(Instant.parse(lastActiveAt)));
                                } catch (Exception e) {
                                    lastActiveText = deviceManagementActivity.getString(R.string.device_management_unknown_time);
                                }
                                lastActiveView.setText(deviceManagementActivity.getString(R.string.device_management_last_active, new Object[]{lastActiveText}));
                                boolean isCurrentDevice = device.optBoolean("currentDevice", false);
                                currentDeviceView.setVisibility(isCurrentDevice ? View.VISIBLE : View.GONE);
                                String deviceKey = device.optString("deviceKey", "");
                                removeButton.setTag(deviceKey);
                                // Removal is disabled while loading or when the device has no key.
                                // The 0.45 alpha is the only visual sign that it is disabled.
                                removeButton.setEnabled((busy || TextUtils.isEmpty(deviceKey)) ? false : true);
                                removeButton.setAlpha(removeButton.isEnabled() ? 1.0f : 0.45f);
                                // The listener receives the display name already worked out for
                                // the row, so any dialog it opens uses the same fallback name.
                                removeButton.setOnClickListener(new DeviceActionClickListener(deviceManagementActivity, deviceKey, displayName, isCurrentDevice));
                                deviceManagementActivity.devicesLayout.addView(itemView);
                            }
                            index++;
                        }
                    }
                } else {
                    deviceManagementActivity.emptyText.setVisibility(View.GONE);
                }
                // emptyText doubles as the error line, in the danger colour, and is shown even
                // when there is no data.
                if (errorRes != 0) {
                    deviceManagementActivity.emptyText.setText(errorRes);
                    deviceManagementActivity.emptyText.setTextColor(deviceManagementActivity.getColor(R.color.halo_danger));
                    deviceManagementActivity.emptyText.setVisibility(View.VISIBLE);
                    long errorTime = deviceListState.errorTime;
                    // A toast appears only for an error newer than the last one toasted, so
                    // emitting the same error state again does not toast twice.
                    if (errorTime > deviceManagementActivity.lastErrorToastTime) {
                        deviceManagementActivity.lastErrorToastTime = errorTime;
                        Toast oldErrorToast = deviceManagementActivity.errorToast;
                        if (oldErrorToast != null) {
                            oldErrorToast.cancel();
                        }
                        Toast newErrorToast = Toast.makeText(deviceManagementActivity.getApplicationContext(), errorRes, Toast.LENGTH_SHORT);
                        deviceManagementActivity.errorToast = newErrorToast;
                        newErrorToast.show();
                    }
                } else {
                    deviceManagementActivity.emptyText.setTextColor(deviceManagementActivity.getColor(R.color.halo_text_secondary));
                }
                // After a settled, error-free load, a pending removal counts as confirmed once its
                // key is gone from the list. A state without a devices array leaves it pending.
                if (deviceManagementActivity.pendingRemovalKey != null && !busy && errorRes == 0 && data != null) {
                    JSONArray currentDevices = data.optJSONArray("devices");
                    if (currentDevices != null) {
                        boolean stillListed = false;
                        for (int position = 0; position < currentDevices.length(); position++) {
                            JSONObject listedDevice = currentDevices.optJSONObject(position);
                            if (listedDevice != null && deviceManagementActivity.pendingRemovalKey.equals(listedDevice.optString("deviceKey"))) {
                                stillListed = true;
                            }
                        }
                        if (!stillListed) {
                            // This method only ever sets removalConfirmed to true, so the feedback
                            // line below stays visible from then on.
                            deviceManagementActivity.removalConfirmed = true;
                            deviceManagementActivity.pendingRemovalKey = null;
                        }
                    }
                }
                // A failed removal drops the pending key without confirming it.
                if (errorRes == R.string.device_management_remove_failed) {
                    deviceManagementActivity.pendingRemovalKey = null;
                }
                deviceManagementActivity.findViewById(R.id.tvDeviceFeedback).setVisibility(deviceManagementActivity.removalConfirmed ? View.VISIBLE : View.GONE);
                String confirmationKey = deviceManagementActivity.confirmationKey;
                // The confirmation request is used up by the first settled data state, whether or
                // not its key is still listed. If the key is gone, no dialog is shown.
                if (confirmationKey != null && !busy && data != null) {
                    deviceManagementActivity.confirmationKey = null;
                    JSONArray listedDevices = data.optJSONArray("devices");
                    for (int position = 0; listedDevices != null && position < listedDevices.length(); position++) {
                        JSONObject candidate = listedDevices.optJSONObject(position);
                        if (candidate != null && confirmationKey.equals(candidate.optString("deviceKey"))) {
                            String candidateName = candidate.optString("deviceName");
                            String candidateModel = candidate.optString("deviceModel");
                            String dialogName = deviceManagementActivity.getString(R.string.device_management_unknown_device);
                            String normalizedName = TimeUtils.normalize(candidateName);
                            String normalizedModel = TimeUtils.normalize(candidateModel);
                            // Same name fallback as the rows: normalized name, then model, then
                            // the unknown-device string.
                            if (!normalizedName.isEmpty()) {
                                dialogName = normalizedName;
                            } else if (!normalizedModel.isEmpty()) {
                                dialogName = normalizedModel;
                            }
                            deviceManagementActivity.showRemoveDialog(confirmationKey, dialogName, candidate.optBoolean("currentDevice", false));
                            return;
                        }
                    }
                    return;
                }
                return;
        }
    }

    /**
     * Forwards the pair to the Crashlytics instance held as target; kind plays no part.
     */
    public void setCrashKey(String key, String value) {
        ((FirebaseCrashlytics) this.target).setCustomKey(key, value);
    }

}
