package com.fenrivel.haloswan.ui;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.fenrivel.haloswan.auth.account.HaloAccountPasswordApi;

import app.auth.AuthManager;
import okhttp3.Call;
import password.PasswordModes;

// State of the change/set password screen: the session it loads, the mode, and the submit result.
public final class ChangePasswordViewModel extends ViewModel {

    public enum Phase {
        LOADING,
        LOAD_ERROR,
        READY,
        SUBMITTING,
        SUCCESS
    }

    public enum UiError {
        NONE,
        CURRENT_PASSWORD_INCORRECT,
        PASSWORD_MODE_CHANGED,
        SESSION_EXPIRED,
        INVALID_INPUT,
        RATE_LIMITED,
        NETWORK,
        SERVER,
        UNKNOWN
    }

    public final AuthManager authManager = AuthManager.getInstance();
    public final HaloAccountPasswordApi passwordApi = new HaloAccountPasswordApi();
    public final MutableLiveData<ChangePasswordState> state = new MutableLiveData<>(new ChangePasswordState(Phase.LOADING, null, UiError.NONE));
    public String session;
    public long generation = -1L;
    public long requestCounter;
    public Call pendingCall;
    public boolean cleared;

    public ChangePasswordViewModel() {
        submit();
    }

    /**
     * Loads the session the password call is made with and the mode its token allows. Also the
     * retry of a failed load.
     */
    public final void submit() {
        requestCounter++;
        session = null;
        if (!authManager.isLoggedIn()) {
            state.setValue(ChangePasswordState.ofLoadError(UiError.SESSION_EXPIRED));
            return;
        }
        String token = authManager.getAccessToken();
        HaloAccountPasswordApi.Mode mode = PasswordModes.modeFor(token);
        if (token == null || mode == null) {
            state.setValue(ChangePasswordState.ofLoadError(UiError.SESSION_EXPIRED));
            return;
        }
        session = token;
        generation = authManager.currentGeneration();
        state.setValue(ChangePasswordState.ofReady(mode, UiError.NONE));
    }

    /**
     * True while the loaded session is still the signed-in one. Otherwise the session is dropped
     * and the screen shows the expired-session error.
     */
    public final boolean isReady() {
        if (cleared) {
            return false;
        }
        if (session != null && authManager.isLoggedIn() && generation == authManager.currentGeneration()) {
            return true;
        }
        ChangePasswordState current = state.getValue();
        if (current != null && current.phase != Phase.SUCCESS && current.phase != Phase.LOAD_ERROR) {
            requestCounter++;
            session = null;
            if (pendingCall != null) {
                pendingCall.cancel();
                pendingCall = null;
            }
            state.setValue(ChangePasswordState.ofLoadError(UiError.SESSION_EXPIRED));
        }
        return false;
    }

    /**
     * The answer of the password call for requestId, on the main thread; error is null on
     * success. An answer for an older request is dropped; one that arrives after the account
     * changed ends the session.
     */
    public final void onPasswordResult(long requestId, long requestGeneration, HaloAccountPasswordApi.Mode mode, HaloAccountPasswordApi.ErrorCode error) {
        if (cleared || requestId != requestCounter) {
            return;
        }
        pendingCall = null;
        if (requestGeneration != authManager.currentGeneration()) {
            session = null;
            state.setValue(ChangePasswordState.ofLoadError(UiError.SESSION_EXPIRED));
            return;
        }
        if (error == null) {
            // A changed password ends the session, so the account signs in again with it.
            if (mode == HaloAccountPasswordApi.Mode.CHANGE) {
                authManager.logout();
            }
            state.setValue(new ChangePasswordState(Phase.SUCCESS, mode, UiError.NONE));
            return;
        }
        switch (error) {
            case CURRENT_PASSWORD_INCORRECT:
                state.setValue(ChangePasswordState.ofSubmitError(mode, UiError.CURRENT_PASSWORD_INCORRECT));
                return;
            case PASSWORD_ALREADY_SET:
                state.setValue(ChangePasswordState.ofSubmitError(HaloAccountPasswordApi.Mode.CHANGE, UiError.PASSWORD_MODE_CHANGED));
                return;
            case SESSION_EXPIRED:
                session = null;
                state.setValue(ChangePasswordState.ofLoadError(UiError.SESSION_EXPIRED));
                return;
            case INVALID_INPUT:
                state.setValue(ChangePasswordState.ofSubmitError(mode, UiError.INVALID_INPUT));
                return;
            case RATE_LIMITED:
                state.setValue(ChangePasswordState.ofSubmitError(mode, UiError.RATE_LIMITED));
                return;
            case NETWORK:
                state.setValue(ChangePasswordState.ofSubmitError(mode, UiError.NETWORK));
                return;
            case SERVER:
                state.setValue(ChangePasswordState.ofSubmitError(mode, UiError.SERVER));
                return;
            default:
                state.setValue(ChangePasswordState.ofSubmitError(mode, UiError.UNKNOWN));
        }
    }

    @Override
    public final void onCleared() {
        cleared = true;
        requestCounter++;
        if (pendingCall != null) {
            pendingCall.cancel();
            pendingCall = null;
        }
    }
}
