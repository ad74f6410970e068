/*
 * Implements two unrelated callbacks. As an observer it turns each AuthUiState into an error
 * banner, a green status line or a cleared banner, and it keeps a deferred error in the fragment's
 * pendingErrorRes. As an Rx consumer it takes a Throwable for a RequestCall, unregisters the call,
 * builds an ApiResponse that carries the error, and notifies the call's listener. Both fields are
 * cast afresh on every callback.
 */
package app.jalsano;

import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import app.callback.TaskCallback;
import app.http.hooks.RequestHook;
import app.http.hooks.RequestHooks;
import app.http.request.ErrorNotifyTask;
import app.http.request.RequestCall;
import app.http.request.RequestRegistry;
import app.http.request.SuccessNotifyTask;
import api.ApiResponse;
import app.base2.ExceptionLogger;

import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.ui.auth.AuthUiState;

import io.reactivex.functions.Consumer;

import okhttp3.Call;

/**
 * Serves two unrelated roles chosen by what owner and key hold. As an Observer they must be an
 * AuthBaseFragment and a TextView; as a Consumer, a RequestCall and its OkHttp Call. Any other
 * pairing fails with a ClassCastException.
 */
public final class ErrorHandler implements Observer, Consumer {
    public final Object owner;
    public final Object key;

    public ErrorHandler(Object owner, Object key) {
        this.owner = owner;
        this.key = key;
    }

    @Override
    public void onChanged(Object value) {
        AuthBaseFragment fragment = (AuthBaseFragment) this.owner;
        TextView statusView = (TextView) this.key;
        AuthUiState state = (AuthUiState) value;
        int errorRes = state.errorRes;
        int statusRes = state.statusRes;
        // Precedence is errorRes, then statusRes, then the idle case. A state that carries both
        // shows only the error banner and leaves the status view as it was.
        if (errorRes != 0) {
            fragment.pendingErrorRes = 0;
            fragment.errorBanner.show(errorRes);
        } else if (statusRes != 0) {
            fragment.pendingErrorRes = 0;
            fragment.errorBanner.hide();
            statusView.setText(statusRes);
            statusView.setTextColor(fragment.requireContext().getColor(R.color.halo_positive));
            statusView.setVisibility(View.VISIBLE);
        } else {
            // A deferred error is shown once loading has ended and the state carries neither
            // resource. It stays set after being shown, because the early return skips the reset
            // below. A loading state clears it instead.
            if (!state.loading) {
                int pendingError = fragment.pendingErrorRes;
                if (pendingError != 0) {
                    fragment.errorBanner.show(pendingError);
                    return;
                }
            }
            fragment.pendingErrorRes = 0;
            fragment.errorBanner.hide();
        }
    }

    @Override
    public void accept(Object throwable) {
        RequestCall call = (RequestCall) this.owner;
        Call invocationCall = (Call) this.key;
        Throwable error = (Throwable) throwable;

        // Ignore callbacks that do not belong to the call currently owned by the request.
        if (invocationCall != call.call || call.canceled) {
            return;
        }
        // Only the first completion is delivered.
        if (!call.cancelledFlag.compareAndSet(false, true)) {
            return;
        }

        error.toString();
        // The call leaves RequestRegistry before any listener runs. fillError is given the same
        // code that is stored on the response, which also carries the Throwable.
        RequestRegistry.unregister(call);

        ApiResponse response = new ApiResponse();
        response.code = "04";
        response.error = error;

        call.fillError(response, "04");

        TaskCallback listener0 = call.listener;

        // Both tasks exist only when the call has a listener. ErrorNotifyTask runs before the
        // registered hooks and SuccessNotifyTask after them. Each step is wrapped separately, so a
        // RuntimeException in one does not stop the next.
        ErrorNotifyTask cFailureNotifyTask2 = listener0 == null ? null : new ErrorNotifyTask(call, response, (Throwable) error, 1);
        SuccessNotifyTask cSuccessNotifyTask = listener0 != null ? new SuccessNotifyTask(call, response, 3) : null;

        if (cFailureNotifyTask2 != null) {
            try {
                cFailureNotifyTask2.run();
            } catch (RuntimeException e){e.toString();
                int errorLevel = ExceptionLogger.DEFAULT_LEVEL;}
        }
        try {
            {int size = RequestHooks.registered.size();
                for (int i = 0; i < size; i++) {
                    RequestHook hook = (RequestHook) RequestHooks.registered.get(i);
                    hook.getClass();
                }}
        } catch (RuntimeException e){e.toString();
            int errorLevel = ExceptionLogger.DEFAULT_LEVEL;}

        if (cSuccessNotifyTask != null) {
            try {
                cSuccessNotifyTask.run();
            } catch (RuntimeException e){e.toString();
                int errorLevel = ExceptionLogger.DEFAULT_LEVEL;}
        }
    }
}
