/*
 * Serves two unrelated callers through shared untyped fields. Built with an AuthManager, it is the
 * ResultListener for one auth status poll. Built with a VpnAccessGrantManager, it is an OkHttp
 * Callback that forwards each HTTP outcome to that manager's main handler. onSuccess and onError
 * cast the fields to auth types, while onFailure and onResponse cast them to access-grant types,
 * so each instance works only through the interface matching its constructor. Auth polling repeats
 * via RetryTask every 1500 ms until a terminal or AUTHORIZED status, a non-retryable error, or a
 * generation change stops it.
 */
package app.authflow;

import android.os.Handler;

import app.adapters.DispatchHolder;
import app.vpn.server.AccessResponseTask;
import app.vpn.server.AccessSaveTask;

import com.fenrivel.haloswan.auth.nativeflow.JalsaNoError;
import com.fenrivel.haloswan.auth.nativeflow.JalsaNoStatus;
import com.fenrivel.haloswan.ui.auth.ViewModelGuard;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

public final class PollCallback implements ResultListener, Callback {
    /**
     * Holds either AuthManager or VpnAccessGrantManager depending on the constructor, and
     * transaction and uiCallback vary the same way.
     */
    public final Object manager;
    public final long generation;
    public final Object transaction;
    /**
     * With the auth constructor this is the poll deadline passed to pollStatus, not the
     * transaction's own expiry.
     */
    public final long expiresAt;
    public final Object uiCallback;

    public PollCallback(AuthManager manager, long generation, AuthTransaction transaction, ViewModelGuard uiCallback, long j) {
        this.manager = manager;
        this.generation = generation;
        this.transaction = transaction;
        this.uiCallback = uiCallback;
        this.expiresAt = j;
    }

    public PollCallback(com.fenrivel.haloswan.pay.access.VpnAccessGrantManager manager, long generation, String transaction, long j, String uiCallback) {
        this.manager = manager;
        this.generation = generation;
        this.transaction = transaction;
        this.expiresAt = j;
        this.uiCallback = uiCallback;
    }

    @Override // app.authflow.ResultListener
    public void onSuccess(Object obj) {
        ViewModelGuard viewModelGuard = (ViewModelGuard) this.uiCallback;
        PollResult result = (PollResult) obj;
        AuthTransaction transaction = (AuthTransaction) this.transaction;
        AuthManager manager = (AuthManager) this.manager;
        AtomicLong atomicLong = manager.generation;
        Handler handler = manager.handler;
        long current = atomicLong.get();
        // Drops the result if a newer poll loop has started or the transaction was replaced or
        // cleared in the meantime.
        if (this.generation == current && manager.isCurrent(transaction)) {
            JalsaNoStatus status = result.status;
            AuthTransaction updated = AuthManager.advanceTransaction(manager, transaction, status, result.errorCode);
            // The listener gets the updated copy even if advanceTransaction declined to install
            // it.
            handler.post(new DispatchTask(2, viewModelGuard, updated));
            // AUTHORIZED also ends polling even though isTerminal excludes it. Bumping generation
            // makes any later step of this loop drop out.
            if (AuthManager.isTerminal(status) || status == JalsaNoStatus.AUTHORIZED) {
                manager.bumpGeneration();
            } else {
                // Otherwise polls again after 1500 ms with the same generation and deadline.
                handler.postDelayed(new RetryTask(this, this.generation, this.expiresAt, viewModelGuard, 1), 1500L);
            }
        }
    }

    @Override // app.authflow.ResultListener
    public void onError(DispatchHolder result) {
        ViewModelGuard viewModelGuard = (ViewModelGuard) this.uiCallback;
        AuthManager manager = (AuthManager) this.manager;
        Handler handler = manager.handler;
        long current = manager.generation.get();
        if (this.generation != current) {
            return;
        }
        JalsaNoError.Code code = (JalsaNoError.Code) result.first;
        // Network and transient errors retry after 1500 ms without touching the transaction.
        if (code == JalsaNoError.Code.NETWORK || code == JalsaNoError.Code.TRANSIENT) {
            handler.postDelayed(new RetryTask(this, this.generation, this.expiresAt, viewModelGuard, 0), 1500L);
            return;
        }
        // Any other error first ends the loop. failTransaction then clears the transaction only
        // for its four tear-down codes, and the listener is told either way.
        manager.bumpGeneration();
        manager.failTransaction((AuthTransaction) this.transaction, result);
        handler.post(new DispatchTask(0, viewModelGuard, result));
    }

    @Override // okhttp3.Callback
    public void onFailure(Call call, IOException iOException) {
        Handler handler = ((com.fenrivel.haloswan.pay.access.VpnAccessGrantManager) this.manager).mainHandler;
        String str = (String) this.transaction;
        String str2 = (String) this.uiCallback;
        // The network failure is reported on the main handler along with the request's generation,
        // strings and deadline.
        handler.post(new AccessSaveTask(this, this.generation, str, this.expiresAt, str2, 1));
    }

    @Override // okhttp3.Callback
    public void onResponse(Call call, Response response) {
        String str = (String) this.uiCallback;
        Handler handler = ((com.fenrivel.haloswan.pay.access.VpnAccessGrantManager) this.manager).mainHandler;
        try {
            try {
                ResponseBody body = response.body();
                // A missing body is passed on as an empty string.
                String string = body == null ? "" : body.string();
                int i = response.code();
                long j = this.generation;
                String str2 = (String) this.transaction;
                long j2 = this.expiresAt;
                handler.post(new AccessResponseTask(this, j, str2, j2, str, i, string));
            } catch (Throwable th) {
                // Closes the response and keeps any close error as suppressed before rethrowing.
                try {
                    response.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
            // The response is closed only after the body has been read and the task posted.
            response.close();
        } catch (Exception e) {
            // Reading, dispatching or closing failed: report the failure instead
            String str3 = (String) this.transaction;
            handler.post(new AccessSaveTask(this, this.generation, str3, this.expiresAt, str, 0));
        }
    }
}
