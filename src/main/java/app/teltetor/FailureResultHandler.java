/*
 * Second step of a retry after a failed request. It receives the Firebase fallback result and
 * drops it if the fetcher generation has moved on since the fetch began. It reports the original
 * failure message when the result has no server list. Otherwise it hands the result to the
 * fetcher's settings handler with the two flags captured by the retry.
 */
package app.teltetor;

import app.callbacks.JalsaNoUiState;
import app.config.ServerRequestTask;

import com.fenrivel.haloswan.ui.model.FirebaseServerResult;

public final class FailureResultHandler implements JalsaNoUiState {
    public final RetryingCallback outer;
    public final VpnManager request;
    public final long time;
    public final ResultCallback callback;
    public final String message;
    public final boolean flagOne;
    public final boolean flagTwo;

    public FailureResultHandler(RetryingCallback retryingCallback, VpnManager vpnManager, long j, ResultCallback resultCallback, String str, boolean z, boolean z2) {
        this.outer = retryingCallback;
        this.request = vpnManager;
        this.time = j;
        this.callback = resultCallback;
        this.message = str;
        this.flagOne = z;
        this.flagTwo = z2;
    }

    @Override // app.callbacks.JalsaNoUiState
    public final void onResult(FirebaseServerResult firebase) {
        RetryingCallback retryingCallback = this.outer;
        ServerRequestTask serverRequestTask = retryingCallback.fetcher;
        VpnManager vpnManager = this.request;
        long requestTime = this.time;
        ResultCallback callback = this.callback;
        // The callback goes to isCurrentGeneration too, so a stale result gets no onSuccess or
        // onFailure2 call from this class.
        if (!serverRequestTask.isCurrentGeneration(vpnManager, requestTime, callback)) {
            return;
        }
        if (firebase == null || firebase.haloServers == null) {
            if (callback != null) {
                callback.onFailure2(this.message);
                return;
            }
            return;
        }
        retryingCallback.fetcher.handleSettingsResult(vpnManager, firebase, this.flagOne, this.flagTwo, callback);
    }
}
