/*
 * Loads and removes the account's devices through ApiClient and publishes every change as a
 * DeviceListState in stateLiveData. fetchDevices and removeDevice each take a fresh id from
 * requestCounter, mark the state loading and send one request with a DevicesCallback of kind 3 or
 * 4. onAnswer applies a result only while its id is still the latest and the session is still
 * valid. A successful removal reloads the list, unless the removed device was this one, in which
 * case the session is logged out and the session-lost state is posted.
 */
package app.ui.handlers;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import android.net.Uri;
import android.os.SystemClock;

import app.auth.AuthManager;
import api.ApiClient;
import callback.DevicesCallback;
import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.SwanApplication;
import okhttp3.Call;
import okhttp3.Request;
import org.json.JSONObject;

// View model for the device list screen. Every fetch bumps requestCounter;
// clearing the model or losing the session bumps it too and cancels the
// calls in flight.
public final class DeviceManagementViewModel extends ViewModel {

    /**
     * List request in flight; it is cancelled on onCleared or a lost session, and onAnswer drops
     * it for any kind 3 answer.
     */
    public Call devicesCall;
    /**
     * Holds the DELETE call started by removeDevice and is cancelled together with devicesCall.
     */
    public Call meCall;
    public Call deviceInfoRequest;
    public boolean started = false;
    /** True while the removal in flight is the one of this device. */
    public boolean removingCurrent = false;
    /**
     * Any bump makes answers of older requests fail the id check in onAnswer. Bumps come from a
     * new request, from onCleared, and from a lost session.
     */
    public long requestCounter = 0;
    /**
     * Set to SystemClock.elapsedRealtime() on each failure and copied into every later state, so
     * two failures in a row still produce states with different values.
     */
    public long lastUserId = 0;
    public boolean pendingRefresh = false;
    public boolean cleared = false;
    public final AuthManager session = AuthManager.getInstance();
    public final ApiClient apiClient = new ApiClient();
    /**
     * Session generation read once at creation; isSessionValid compares it with the current one,
     * so a later login under another generation counts as a lost session.
     */
    public final long userId = session.currentGeneration();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts with no data, not loading and no error; the last flag is true only in the state
     * isSessionValid posts when the session is lost.
     */
    public final MutableLiveData stateLiveData = new MutableLiveData(new DeviceListState(null, false, 0, 0L, false));

    @Override
    public final void onCleared() {
        cleared = true;
        // The bump makes any answer still on its way to onAnswer mismatch requestCounter.
        requestCounter = (requestCounter + 1);

        if (devicesCall != null) devicesCall.cancel();
        if (meCall != null) meCall.cancel();
        devicesCall = null;
        meCall = null;
        // Drops every Runnable still queued on mainHandler, such as a ResponseDispatch posted by
        // JsonResponseCallback.
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns true only when not cleared, logged in and still on the generation captured at
     * creation. Otherwise it cancels both calls, bumps the counter and posts the terminal state,
     * and it posts that state again on every failing call.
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
            stateLiveData.setValue(state);
        }
        return false;
    }

    public final void fetchDevices() {
        // While a request is loading, further taps do nothing, so at most one list or removal
        // request runs at a time; removeDevice keeps the same guard.
        if (isSessionValid() && !((DeviceListState) stateLiveData.getValue()).loading) {
            // Increment and capture in one step: with the counter at 4, this request and its
            // callback both get 5.
            long requestId = requestCounter = (requestCounter + 1);
            // postState keeps the current data, so the old list stays visible while loading.
            postState(0, true);
            DevicesCallback devicesCallback = new DevicesCallback(this, requestId, 3);
            Request.Builder b = new Request.Builder();
            // The host comes from the config loader, with the second argument used as the
            // fallback.
            b.url(SwanApplication.getInstance().configLoader.get("host.service.example", "https://service.example") + "/api/v1/auth/me/devices");
            b.get();
            devicesCall = ApiClient.send(b.build(), userId, devicesCallback);
        }
    }

    /**
     * Rebuilds the state from the current data and lastUserId with new loading and error values;
     * the session-lost flag is always false here.
     */
    public final void postState(int errorMessageRes, boolean isLoading) {
        JSONObject newResult = ((DeviceListState) stateLiveData.getValue()).data;
        stateLiveData.setValue(new DeviceListState(newResult, isLoading, errorMessageRes, this.lastUserId, false));
    }

    /**
     * Signs the device with this key out of the account (DELETE /api/v1/auth/me/devices/{key});
     * the list is loaded again afterwards.
     */
    public final void removeDevice(String deviceKey, boolean isCurrent) {
        if (isSessionValid() && !((DeviceListState) stateLiveData.getValue()).loading) {
            long requestId = requestCounter = (requestCounter + 1);
            // Kept on the model for onAnswer to read; the loading guard ensures it belongs to the
            // single removal in flight.
            removingCurrent = isCurrent;
            postState(0, true);
            Request.Builder b = new Request.Builder();
            // Uri.encode escapes the key so a slash or space in it stays inside one path segment.
            b.url(SwanApplication.getInstance().configLoader.get("host.service.example", "https://service.example") + "/api/v1/auth/me/devices/" + Uri.encode(deviceKey));
            b.delete();
            meCall = ApiClient.send(b.build(), userId, new DevicesCallback(this, requestId, 4));
        }
    }

    /**
     * Answer of a list (kind 3) or removal (other kinds) request, on the main thread; body is
     * null when the request failed. Answers of older requests are dropped.
     */
    public final void onAnswer(long requestId, int kind, int code, JSONObject body) {
        // The id is checked first, so isSessionValid and its side effects run only for the latest
        // request. For example, onCleared bumping 5 to 6 makes the answer of request 5 return
        // here.
        if (requestId != requestCounter || !isSessionValid()) {
            return;
        }
        // Kind 3 is the list; every other kind is handled as a removal.
        if (kind == 3) {
            devicesCall = null;
            // A list answer needs both a 2xx code and a body. A 204 with a null body is therefore
            // a load failure here, while the removal branch accepts it, since that branch checks
            // only the code.
            if (code >= 200 && code < 300 && body != null) {
                stateLiveData.setValue(new DeviceListState(body, false, 0, lastUserId, false));
            } else {
                lastUserId = SystemClock.elapsedRealtime();
                postState(R.string.device_management_load_failed, false);
            }
            return;
        }
        meCall = null;
        if (code >= 200 && code < 300) {
            if (removingCurrent) {
                // This device left the account, so its session ends and the screen closes.
                session.logout();
                // Called for its side effect: with the session gone it cancels the calls and posts
                // the session-lost state; the result is ignored.
                isSessionValid();
                return;
            }
            // Loading must be cleared first, or fetchDevices would see loading still true and do
            // nothing.
            postState(0, false);
            fetchDevices();
        } else {
            lastUserId = SystemClock.elapsedRealtime();
            postState(R.string.device_management_remove_failed, false);
        }
    }
}
