/*
 * Handles a Firebase result at one step of a fallback chain, chosen by mode. Every mode first
 * checks that the fetcher generation stamped at creation is still current, and otherwise does
 * nothing. Modes 0 and 2 expect a server list; the other modes pass the result to the settings
 * handler. A missing result moves on to another fetch or reports failure. New handlers in the
 * chain take the fetcher's current counter value, except mode 4, which passes its own stamp on to
 * mode 5.
 */
package app.teltetor;

import android.os.Bundle;
import android.text.TextUtils;

import app.base.TypedHolder;
import app.callbacks.JalsaNoUiState;
import app.callbacks.VpnAnalytics;
import app.callbacks.VpnUtils;
import app.config.ServerRequestTask;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.ui.model.FirebaseServerResult;

import app.state.GenerationHolder;

import java.util.concurrent.atomic.AtomicLong;

public final class ServerResultHandler implements JalsaNoUiState {
    public final int mode;
    public final ServerRequestTask fetcher;
    public final VpnManager request;
    public final long requestTime;
    public final ResultCallback callback;
    public final boolean forceRefresh;

    public ServerResultHandler(int i, long time, ServerRequestTask fetcher, ResultCallback callback, VpnManager request, boolean forceRefresh) {
        this.mode = i;
        this.fetcher = fetcher;
        this.request = request;
        this.requestTime = time;
        this.callback = callback;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public final void onResult(FirebaseServerResult result) {
        final int mode = this.mode;
        final long requestTime = this.requestTime;
        // The mode picks one fixed step. For example, a mode 4 handler that gets null chains to
        // mode 5, the default branch, which reports an empty failure message if it also gets null.
        switch (mode) {
            case 0:
                final ServerRequestTask fetcher = this.fetcher;
                final VpnManager request = this.request;
                final ResultCallback callback = this.callback;
                if (fetcher.isCurrentGeneration(request, requestTime, callback)) {
                    SwanApplication.getInstance().getClass();
                    boolean forceRefresh = this.forceRefresh;
                    // With a server list the result goes to handleServerResult. Without one, a
                    // fresh fetch is made through a mode 2 handler stamped with the current
                    // generation.
                    if (result != null && result.haloServers != null) {
                        fetcher.handleServerResult(request, result, forceRefresh, callback);
                        return;
                    } else {
                        long currentValue = ((AtomicLong) ((GenerationHolder) fetcher.source).counter).get();
                        VpnUtils.fetchFirebaseServers(new ServerResultHandler(2, currentValue, fetcher, callback, request, forceRefresh));
                        return;
                    }
                }
                return;
            case 1:
                final ServerRequestTask fetcher2 = this.fetcher;
                final VpnManager request2 = this.request;
                final ResultCallback callback2 = this.callback;
                if (fetcher2.isCurrentGeneration(request2, requestTime, callback2)) {
                    SwanApplication.getInstance().getClass();
                    // A result is applied as settings, and then a new request starts with
                    // arguments 3 and 1 and no callback, so the original callback hears only from
                    // handleSettingsResult. A null result goes to handleApiFailure with 0.
                    if (result != null) {
                        fetcher2.handleSettingsResult(request2, result, true, this.forceRefresh, callback2);
                        fetcher2.startRequest(request2, 3, 1, false, this.forceRefresh, null);
                        return;
                    } else {
                        fetcher2.handleApiFailure(request2, 0, callback2);
                        return;
                    }
                }
                return;
            case 2:
                final ServerRequestTask fetcher3 = this.fetcher;
                final VpnManager request3 = this.request;
                final ResultCallback callback3 = this.callback;
                if (fetcher3.isCurrentGeneration(request3, requestTime, callback3)) {
                    // Final step for server lists: without one, the callback gets an empty message
                    // and no further fetch is made.
                    if (result == null || result.haloServers == null) {
                        if (callback3 != null) {
                            callback3.onFailure2("");
                            return;
                        }
                        return;
                    }
                    // The firebase cache event is logged only when the result has an update time.
                    // The final cache event is logged for every result that has servers.
                    if (!TextUtils.isEmpty(result.updateTime)) {
                        FirebaseAnalytics analytics = VpnAnalytics.analytics;
                        VpnAnalytics.logEventWithDomain(new Bundle(), "api_firebase_cache");
                    }
                    FirebaseAnalytics analytics = VpnAnalytics.analytics;
                    VpnAnalytics.logEventWithDomain(new Bundle(), "api_final_cache");
                    boolean forceRefresh2 = this.forceRefresh;
                    fetcher3.handleServerResult(request3, result, forceRefresh2, callback3);
                    return;
                }
                return;
            case 3:
                final ServerRequestTask fetcher4 = this.fetcher;
                final VpnManager request4 = this.request;
                final ResultCallback callback4 = this.callback;
                if (fetcher4.isCurrentGeneration(request4, requestTime, callback4)) {
                    boolean forceRefresh3 = this.forceRefresh;
                    if (result != null) {
                        SwanApplication.getInstance().getClass();
                        // The callback is wrapped in a TypedHolder of kind 12 along with the
                        // fetcher, request and flag, so the settings handler reports through that
                        // holder. On null, a new request with arguments 3 and 0 carries the
                        // original callback.
                        fetcher4.handleSettingsResult(request4, result, true, forceRefresh3, new TypedHolder(12, fetcher4, callback4, request4, forceRefresh3));
                        return;
                    } else {
                        fetcher4.startRequest(request4, 3, 0, false, forceRefresh3, callback4);
                        return;
                    }
                }
                return;
            case 4:
                final ServerRequestTask fetcher5 = this.fetcher;
                final VpnManager request5 = this.request;
                final long requestTime3 = this.requestTime;
                final ResultCallback callback5 = this.callback;
                if (fetcher5.isCurrentGeneration(request5, requestTime3, callback5)) {
                    boolean forceRefresh4 = this.forceRefresh;
                    // A null result tries once more through a mode 5 handler that keeps this
                    // handler's stamp rather than the fetcher's current counter.
                    if (result == null) {
                        VpnUtils.fetchFirebaseServers(new ServerResultHandler(5, requestTime3, fetcher5, callback5, request5, forceRefresh4));
                        return;
                    } else {
                        fetcher5.handleSettingsResult(request5, result, true, forceRefresh4, callback5);
                        return;
                    }
                }
                return;
            default:
                final ServerRequestTask fetcher6 = this.fetcher;
                final VpnManager request6 = this.request;
                final ResultCallback callback6 = this.callback;
                if (fetcher6.isCurrentGeneration(request6, requestTime, callback6)) {
                    // Last step: a result goes to the settings handler, and null gives an empty
                    // failure message, or nothing if there is no callback.
                    if (result != null) {
                        fetcher6.handleSettingsResult(request6, result, true, this.forceRefresh, callback6);
                        return;
                    } else if (callback6 != null) {
                        callback6.onFailure2("");
                        return;
                    }
                }
                return;
        }
    }
}
