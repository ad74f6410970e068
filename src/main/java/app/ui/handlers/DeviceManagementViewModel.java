package app.ui.handlers;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.auth.AuthManager;
import api.ApiClient;
import callback.DevicesCallback;
import org.json.JSONObject;

// View model for the device list screen. Every fetch bumps requestCounter;
// clearing the model or losing the session bumps it too and cancels the
// calls in flight.
public final class DeviceManagementViewModel extends ViewModel {

    public ln.n_2 devicesCall;
    public ln.n_2 meCall;
    public long requestCounter = 0;
    public long lastUserId = 0;
    public boolean pendingRefresh = false;
    public boolean cleared = false;
    public final AuthManager session = AuthManager.getInstance();
    public final ApiClient apiClient = new ApiClient();
    /**
     * Fixed at construction; any later generation change counts as session loss in isSessionValid.
     */
    public final long userId = session.currentGeneration();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final MutableLiveData stateLiveData = new MutableLiveData(new DeviceListState(null, false, 0, 0L, false));

    @Override
    public final void onCleared() {
        cleared = true;
        requestCounter = (requestCounter + 1);

        if (devicesCall != null) devicesCall.cancel();
        if (meCall != null) meCall.cancel();
        devicesCall = null;
        meCall = null;
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * On failure, bumps requestCounter, cancels both calls and publishes null devices with the
     * last flag true.
     */
    public final boolean isSessionValid() {
        if (cleared) {
            return false;
        } else if (session.isLoggedIn() && userId == session.currentGeneration()) {
            return true;
        } else {
            requestCounter = (requestCounter + 1);
            if (devicesCall != null) devicesCall.cancel();
            if (meCall != null) meCall.cancel();
            devicesCall = null;
            meCall = null;
            DeviceListState state = new DeviceListState(null, false, 0, lastUserId, true);
            stateLiveData.k(state);
        }
        return false;
    }

    public final void fetchDevices() {
        // Skipped while loading, so a second tap does not start a parallel fetch.
        if (isSessionValid() && !((DeviceListState) stateLiveData.getValue()).loading) {
            // The id goes to the callback; any later fetch or session loss raises requestCounter
            // past it.
            long requestId = requestCounter = (requestCounter + 1);
            postState(0, true);
            DevicesCallback devicesCallback = new DevicesCallback(this, requestId, 3);
            hn.j0 b = new hn.j0();
            b.h("https://service.example/api/v1/auth/me/devices");
            b.b();
            devicesCall = ApiClient.send(new hn.k0_2(b), userId, devicesCallback);
        }
    }

    public final void postState(int errorMessageRes, boolean isLoading) {
        // Keeps the current device list while changing only loading and error.
        JSONObject newResult = ((DeviceListState) stateLiveData.getValue()).devices;
        stateLiveData.k(new DeviceListState(newResult, isLoading, errorMessageRes, this.lastUserId, false));
    }
}
