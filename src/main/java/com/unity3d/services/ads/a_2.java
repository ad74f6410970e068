package com.unity3d.services.ads;

import android.os.Bundle;

import com.fenrivel.haloswan.ui.auth.JalsaNoViewModel;
import com.fenrivel.haloswan.ui.auth.ViewModelGuard;
import com.fenrivel.haloswan.ui.auth.ViewModelTicket;

import api.ApiResponse;
import app.billing.PurchaseQueryRetry;
import app.billing.SessionSyncManager;
import app.billing.TrackingEvent;
import app.callbacks.ConnectionAttempt;
import app.callbacks.VpnAnalytics;
import app.dispatch4.SwitchRunnable;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import util.functional.ServerRouteFetcher;

import java.io.IOException;
import java.util.Map;

/**
 * A Runnable whose kind picks the step it runs on target: 12 the VIP route fallback, 17 the
 * post-login action, 19 a connection probe's overall deadline, 23 a deferred purchases refresh,
 * 24 sending a tracking event, 25 the session sync on the main thread, 26 the end of a native
 * sign-in poll, 27 a claimed native sign-in.
 */
public final class a_2 implements Runnable {
    public final Object target;
    public final int kind;

    public a_2(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 12: {
                // Tries the fallback routes in order with the fetcher's request; the first accepted
                // answer, or the last failure, goes to the fetcher's delegate on the main thread.
                ServerRouteFetcher fetcher = (ServerRouteFetcher) target;
                ApiResponse last = ServerRouteFetcher.errorResponse(0);
                for (String route : ServerRouteFetcher.collectRoutes()) {
                    if (!fetcher.isAvailable()) {
                        return;
                    }
                    try {
                        FormBody.Builder form = new FormBody.Builder();
                        for (Map.Entry<String, String> param : ServerRouteFetcher.decodeParams(fetcher.getParams()).entrySet()) {
                            form.add(param.getKey(), param.getValue());
                        }
                        Request.Builder builder = new Request.Builder().url(route + fetcher.getChannel()).post(form.build());
                        for (Map.Entry<String, String> header : fetcher.getHeaders().entrySet()) {
                            builder.header(header.getKey(), header.getValue());
                        }
                        try (Response response = ServerRouteFetcher.client.newCall(builder.build()).execute()) {
                            ResponseBody body = response.body();
                            if (response.isSuccessful() && body != null) {
                                ApiResponse accepted = ServerRouteFetcher.successResponse(body.string());
                                if (accepted.error == null) {
                                    ServerRouteFetcher.mainHandler.post(new SwitchRunnable(7, fetcher, accepted));
                                    return;
                                }
                                last = accepted;
                            } else {
                                last = ServerRouteFetcher.errorResponse(response.code());
                            }
                        }
                    } catch (IOException | RuntimeException e) {
                        last = ServerRouteFetcher.errorResponse(0);
                    }
                }
                ServerRouteFetcher.mainHandler.post(new SwitchRunnable(7, fetcher, last));
                return;
            }
            case 17:
                ((Runnable) target).run();
                return;
            case 19:
                ((ConnectionAttempt) target).onDeadline();
                return;
            case 23:
                ((PurchaseQueryRetry) target).owner.refreshPurchases(false, null);
                return;
            case 24: {
                TrackingEvent event = (TrackingEvent) target;
                Bundle bundle = new Bundle();
                for (Object entry : event.params.entrySet()) {
                    Map.Entry param = (Map.Entry) entry;
                    bundle.putString(String.valueOf(param.getKey()), String.valueOf(param.getValue()));
                }
                VpnAnalytics.logPurchaseEvent(bundle, event.name);
                return;
            }
            case 25:
                ((SessionSyncManager) target).syncState();
                return;
            case 26: {
                // The poll reached its deadline or the transaction expired: polling stops and the
                // loading state ends, if the guard is still current.
                ViewModelGuard guard = (ViewModelGuard) target;
                JalsaNoViewModel viewModel = guard.viewModel;
                if (viewModel.isCurrentGeneration(guard.token)) {
                    viewModel.polling = false;
                    viewModel.finishLoading(guard.token);
                }
                return;
            }
            default: {
                // The claimed session is installed: loading ends and the screen completes.
                ViewModelTicket ticket = (ViewModelTicket) target;
                JalsaNoViewModel viewModel = ticket.viewModel;
                if (viewModel.isCurrentGeneration(ticket.token)) {
                    viewModel.finishLoading(ticket.token);
                    viewModel.emitEffect(JalsaNoViewModel.EffectType.COMPLETE, null);
                }
                return;
            }
        }
    }
}
