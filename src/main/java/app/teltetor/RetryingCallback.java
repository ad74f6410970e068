/*
 * Wraps a result callback so that a failure outside mode 3 triggers a Firebase fallback fetch
 * before anything is reported. Successes pass straight through to the wrapped callback. The
 * fallback handler is stamped with the fetcher's current generation, so its answer is ignored if a
 * newer request starts meanwhile.
 */
package app.teltetor;

import app.callbacks.VpnUtils;
import app.config.ServerRequestTask;

import app.state.GenerationHolder;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class RetryingCallback implements ResultCallback {
    public final ServerRequestTask fetcher;
    public final ResultCallback next;
    public final int mode;
    public final VpnManager request;
    public final boolean flagOne;
    public final boolean flagTwo;

    public RetryingCallback(ServerRequestTask serverRequestTask, ResultCallback callback, int i, VpnManager vpnManager, boolean z, boolean z2) {
        this.fetcher = serverRequestTask;
        this.next = callback;
        this.mode = i;
        this.request = vpnManager;
        this.flagOne = z;
        this.flagTwo = z2;
    }

    @Override // app.teltetor.ResultCallback
    public final void onFailure2(String msg) {
        // Mode 3 forwards the failure directly and never retries.
        if (this.mode == 3) {
            ResultCallback resultCallback = this.next;
            if (resultCallback != null) {
                resultCallback.onFailure2(msg);
                return;
            }
            return;
        }
        long generation = ((AtomicLong) ((GenerationHolder) this.fetcher.source).counter).get();
        // The failure message travels with the handler and is reported only if the fallback
        // returns no server list.
        VpnUtils.fetchFirebaseServers(new FailureResultHandler(this, this.request, generation, this.next, msg, this.flagOne, this.flagTwo));
    }

    @Override // app.teltetor.ResultCallback
    public final void onSuccess(List earlyServers) {
        ResultCallback resultCallback = this.next;
        if (resultCallback != null) {
            resultCallback.onSuccess(earlyServers);
        }
    }
}
