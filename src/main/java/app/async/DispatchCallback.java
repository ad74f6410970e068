/*
 * Finishes HTTP requests and drives a verify-email screen through one class whose three object
 * fields are read differently by each entry point. As an RxJava Consumer, accept takes a parsed
 * ApiResponse, ignores stale or cancelled requests, logs the result, may hand off to a retry, and
 * otherwise runs the outcome task, registered hooks, the listener and success analytics once. As a
 * LiveData Observer, onChanged turns an AuthUiState into the email message and the resend button's
 * enabled state and countdown. The constructor's argument order must match the casts in whichever
 * method will be called.
 */
package app.async;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import io.reactivex.functions.Consumer;

import okhttp3.Call;
import okhttp3.Response;


import app.callbacks.VpnAnalytics;
import app.callbacks.VpnUtils;

import app.collect.Analytics;

import app.http.hooks.RequestHook;
import app.http.hooks.RequestHooks;
import app.http.request.RequestCall;
import app.http.request.RequestRegistry;
import app.http.request.SuccessNotifyTask;
import api.ApiResponse;

import app.jalsano.ResendCountDownTimer;
import app.jalsano.VerifyEmailFragment;

import com.fenrivel.haloswan.R;
import com.fenrivel.haloswan.ui.auth.AuthUiState;

import java.util.ArrayList;

/**
 * Shared callback whose behaviour for some entry points depends on {@code kind}: kind 14 delivers a
 * RequestCall's parsed answer, kind 13 renders the verify-email state. (The library roles no app
 * code constructs stand in leftout/app/async/DispatchCallback.java.)
 */
public final class DispatchCallback implements Consumer, Observer {
    /**
     * accept casts these to RequestCall, Call and Response; onChanged casts them to
     * VerifyEmailFragment, the message TextView and the resend TextView.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public DispatchCallback(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void accept(Object obj) {
        RequestCall request = (RequestCall) this.first;
        Call httpCall = (Call) this.second;
        Response httpResponse = (Response) this.third;
        ApiResponse response = (ApiResponse) obj;
        // A response is dropped if its Call is no longer the request's current call, or the
        // request is cancelled or already completed.
        if (httpCall == request.call && !request.canceled && !request.cancelledFlag.get()) {
            RequestRegistry.unregister(request);
            Context context = request.context;
            // When the request belongs to an Activity that must still be alive and it is not, the
            // else branch marks the request done, so later responses are ignored too.
            if (!(context instanceof Activity) || !request.checkActivity || VpnUtils.isContextAlive(context)) {
                String code = response.code;
                request.extras.getClass();
                // Success needs the code to be exactly "200" and no error, so "201", or "200" with
                // an error, counts as failure.
                boolean is200NoError = code.equals("200") && response.error == null;
                String baseUrl;
                // Only these two base URLs get an analytics label; any other request logs with a
                // null label.
                if ("/api/device/".equals(request.baseUrl)) {
                    baseUrl = "device";
                } else if ("/api/server/short/A/".equals(request.baseUrl)) {
                    baseUrl = "short_free";
                } else {
                    baseUrl = null;
                }
                // Attempt is 1 for the first call and 2 after a retry.
                int attempt = !request.retried ? 1 : 2;
                String resultLabel = Analytics.resultCode(response.bodyKind, response.error, is200NoError);
                Analytics.logRequestResult(baseUrl, attempt, resultLabel, httpResponse.code(), System.currentTimeMillis() - request.requestStartMillis, request.retried && is200NoError);
                // If a retry was started, return before claiming completion so the retried call
                // can still deliver its own response.
                if (!is200NoError && request.retryOnFailure(response.bodyKind, response.error)) {
                    return;
                }
                // The compare-and-set lets only one caller run the notifications, even if two
                // responses race.
                if (request.cancelledFlag.compareAndSet(false, true)) {
                    String code2 = response.code;
                    request.extras.getClass();
                    boolean is200NoError2 = code2.equals("200") && response.error == null;
                    // Both tasks are built and the failure task replaces the success task when the
                    // result is not a clean 200.
                    Runnable successTask = new SuccessNotifyTask(request, response, 1);
                    Runnable failureTask = new SuccessNotifyTask(request, response, 2);
                    if (!is200NoError2) {
                        successTask = failureTask;
                    }
                    // Each step sits in its own try, so a RuntimeException in one step is
                    // swallowed and the later steps still run.
                    try {
                        successTask.run();
                    } catch (RuntimeException e) {
                        e.toString();
                    }
                    try {
                        ArrayList hooks = RequestHooks.registered;
                        int size = hooks.size();
                        int index = 0;
                        while (index < size) {
                            Object item = hooks.get(index);
                            index++;
                            RequestHook hook = (RequestHook) item;
                            hook.getClass();
                            // Only hooks of type 0 act here: they read the full URL and the
                            // message; other types are skipped.
                            switch (hook.type) {
                                case 0:
                                    request.fullUrl();
                                    String message = response.message;
                                    break;
                            }
                        }
                    } catch (RuntimeException e2) {
                        e2.toString();
                    }
                    try {
                        request.listener.notifyStarted(response);
                    } catch (RuntimeException e3) {
                        e3.toString();
                    }
                    // Elapsed time since the request started, sent to analytics as a decimal
                    // string.
                    long currentTimeMillis = System.currentTimeMillis() - request.requestStartMillis;
                    try {
                        VpnAnalytics.logRequestSuccess(com.bumptech.glide.c_2.o(), request.baseUrl, "" + currentTimeMillis, request.routeInfo);
                    } catch (RuntimeException e4) {
                        e4.toString();
                    }
                }
            } else {
                request.cancelledFlag.set(true);
            }
        }
    }

    @Override
    public void onChanged(Object obj) {
        VerifyEmailFragment verifyEmailFragment = (VerifyEmailFragment) this.first;
        TextView textView = (TextView) this.second;
        TextView textView2 = (TextView) this.third;
        AuthUiState authUiState = (AuthUiState) obj;
        String message = authUiState.message;
        // The message is shown only if it holds a non-whitespace code point; stepping by charCount
        // keeps surrogate pairs whole.
        if (message != null) {
            int length = message.length();
            int codePointAt = 0;
            while (true) {
                if (codePointAt < length) {
                    int codePointAt2 = message.codePointAt(codePointAt);
                    if (!Character.isWhitespace(codePointAt2)) {
                        textView.setText(verifyEmailFragment.requireContext().getString(R.string.native_auth_verify_email, new Object[]{authUiState.message}));
                        break;
                    } else {
                        codePointAt += Character.charCount(codePointAt2);
                    }
                } else {
                    break;
                }
            }
        }
        long resendAt = authUiState.timestampMillis;
        // Cancel any earlier timer first, so two countdowns never update the same button.
        CountDownTimer countDownTimer = verifyEmailFragment.resendTimer;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Remaining wait; for example, a resend time 30000 ms ahead gives a 30000 ms countdown.
        long currentTimeMillis = resendAt - System.currentTimeMillis();
        // A resend time now or in the past enables the button at full opacity at once.
        if (currentTimeMillis <= 0) {
            textView2.setEnabled(true);
            textView2.setText(R.string.native_auth_resend_code);
            textView2.setAlpha(1.0f);
            return;
        }
        textView2.setEnabled(false);
        textView2.setAlpha(0.55f);
        // The started timer is kept on the fragment so the next state change can cancel it.
        verifyEmailFragment.resendTimer = new ResendCountDownTimer(verifyEmailFragment, currentTimeMillis, textView2).start();
    }

}
