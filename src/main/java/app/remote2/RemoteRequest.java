package app.remote2;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.fenrivel.haloswan.http.model.HttpResponseBodyKind;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import app.callbacks.VpnAnalytics;
import app.collect.Analytics;
import app.http.request.RequestCall;
import app.vpn.crypto.ByteStringFactory;
import api.ApiResponse;

/**
 * Drives a remote request across a list of hosts on a dedicated worker thread,
 * retrying failed attempts with backoff until the hosts or the deadline run out.
 */
public final class RemoteRequest {
    /** Listener notified when the request finishes. */
    public RemoteServerListener listener;
    /** In-flight HTTP call (for cancellation). */
    public RequestCall currentCall;
    /** Hosts to try, in order. */
    public ArrayList hosts = new ArrayList<String>();
    /** Cursor into {@link #hosts}: how many of them have been attempted. */
    public int nextHostIndex;
    /** Attempt counter; failures reported for an older attempt are ignored. */
    public int attemptCount;
    /** Deadline for the whole request, in SystemClock.elapsedRealtime() time. */
    public long deadlineMs;
    /** Start time of the current attempt. */
    public long lastAttemptTime;

    public final ByteStringFactory recentErrors = new ByteStringFactory(4);

    public final AtomicBoolean started = new AtomicBoolean(false);
    /** Set once the request has finished, so the listener fires at most once. */
    public final AtomicBoolean finished = new AtomicBoolean(false);

    /** Cancels the current call and finishes; removed from the handler on finish. */
    public final RemoteAttemptTask attemptTask = new RemoteAttemptTask(this, 0);
    public final HandlerThread workerThread;
    public final Handler workerHandler;
    public final Context appContext;
    public final long timeoutMs;

    /**
     * Starts a worker thread at once. Only finish() stops it, so every request has to end in
     * finish().
     */
    public RemoteRequest(Context context, long timeoutMs) {
        // Discarded allocations; they have no effect.
        new ArrayList<>();
        new AtomicBoolean(false);
        // Attempts run on their own HandlerThread; the application context avoids
        // holding on to an Activity.
        this.appContext = context.getApplicationContext();
        this.timeoutMs = timeoutMs;
        this.workerThread = new HandlerThread("RemoteRequest");
        this.workerThread.start();
        this.workerHandler = new Handler(workerThread.getLooper());
    }

    /**
     * Posts the next attempt after the given delay, or finishes if the deadline
     * would pass first or no hosts remain.
     */
    public final void scheduleRetry(long delayMs) {
        long remaining = deadlineMs - SystemClock.elapsedRealtime();
        // Finishes instead of retrying when the delay would use up the time left, e.g. 800 ms left
        // against a 1000 ms delay.
        if (remaining <= delayMs || nextHostIndex >= hosts.size()) {
            VpnAnalytics.setRemotePhase("remote_request_attempts_exhausted");
            finish();
            return;
        }
        Runnable retryTask = new RemoteAttemptTask(this, 1);
        // A negative delay is clamped to zero.
        workerHandler.postDelayed(retryTask, Math.max(0L, delayMs));
    }

    /** Finalises the request and notifies the listener. Idempotent. */
    public final void finish() {
        // compareAndSet lets exactly one caller, from any thread, run the teardown.
        if (!finished.compareAndSet(false, true)) return;
        // Drop the pending cancel task and release the listener and call before notifying.
        workerHandler.removeCallbacks(attemptTask);
        RemoteServerListener cb = listener;
        listener = null;
        currentCall = null;
        try {
            // Reports only failure; this class never calls onServerResolved.
            if (cb != null) cb.onServerFailed();
        } finally {
            // Always drain the queue and stop the worker thread, even if the listener throws.
            workerHandler.removeCallbacksAndMessages(null);
            workerThread.quitSafely();
        }
    }

    /**
     * Handles a failed attempt: reports it, then either schedules a retry or finishes.
     * Failures of an attempt other than the current one are ignored.
     */
    public final void onAttemptFailed(ApiResponse resp, Throwable ex, int requestNo) {
        // A failure from a cancelled or superseded attempt carries a stale requestNo and is
        // dropped.
        if (finished.get() || requestNo != attemptCount) return;
        String code = resp == null ? null : resp.code;
        HttpResponseBodyKind bodyStatus = resp == null
                ? HttpResponseBodyKind.UNKNOWN
                : resp.bodyKind;
        int attemptIndex = nextHostIndex;
        String errorCode = Analytics.resultCode(bodyStatus, ex, false);
        // 0 when there is no HTTP response, e.g. on a connection error.
        int httpForDsn = (resp != null && resp.httpResponse != null) ? resp.httpResponse.code() : 0;
        Analytics.logRequestResult("remote", attemptIndex, errorCode, httpForDsn,
                SystemClock.elapsedRealtime() - lastAttemptTime, false);
        // Retry on empty, non-JSON or oversized bodies, code "05", or non-SSL I/O errors;
        // SSL errors and JSON bodies always end the request.
        boolean shouldRetry = !(ex instanceof SSLException)
                && bodyStatus != HttpResponseBodyKind.JSON
                && (bodyStatus == HttpResponseBodyKind.EMPTY
                || bodyStatus == HttpResponseBodyKind.NON_JSON
                || bodyStatus == HttpResponseBodyKind.TOO_LARGE
                || "05".equals(code)
                || ex instanceof IOException);
        // With no response and no exception the body kind is UNKNOWN, so this does not retry
        // unless the code is "05".
        if (shouldRetry) {
            VpnAnalytics.setRemotePhase("remote_attempt_retry");
            VpnAnalytics.logCrashlyticsMessage("remote_attempt_retry code=" + code + " error=" + (ex == null ? "" : ex.getClass().getSimpleName()));
            // After this bump, any further report for the failed attempt is stale.
            attemptCount++;
            // After the first host fails the retry waits 1 s, and after any later host 3 s. The
            // delay is 0 only if no host has been tried yet.
            int nextAttempt = nextHostIndex + 1;
            scheduleRetry(nextAttempt <= 1
                    ? 0L
                    : (nextAttempt == 2 ? 1000L : 3000L));
            return;
        }
        VpnAnalytics.setRemotePhase("remote_attempt_failure");
        VpnAnalytics.logCrashlyticsMessage("remote_attempt_failure code=" + code + " error=" + (ex == null ? "" : ex.getClass().getSimpleName()));
        finish();
    }
}
