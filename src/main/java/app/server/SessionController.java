package app.server;

import android.os.Handler;
import android.os.Looper;

import app.callbacks.TimestampUpdater;
import app.callbacks.VpnUtils;
import app.remote2.RemoteConfigManager;
import app.scheduler2.MainSchedulers;
import app.teltetor.ResultCallback;
import app.teltetor.TimeUtils;
import app.teltetor.VpnManager;
import app.telemetry.Telemetry;

import com.google.common.util.concurrent.b0_2;
import com.fenrivel.haloswan.SwanApplication;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import rx.operators.CallableObservable;

/**
 * Refreshes data for the connected server once the remote config and the time sync are
 * fresh, with a limited number of retries. Each call to {@link #begin} starts a new
 * generation; work belonging to an older generation is ignored.
 */
public final class SessionController {

    /** Age after which the remote config or the time sync counts as stale. */
    static final long PING_STALE_MS = 24L * 60 * 60 * 1000;

    /** Maximum number of retries per generation. */
    private static final int RETRY_LIMIT = 3;
    /** Delay of the first retry, counted from the start of the generation. */
    static final long RETRY_STAGGER_MS = 10_000;
    /** Delay of every later retry. */
    private static final long RETRY_BASE_MS = 60_000;

    /**
     * All retries run on the main thread. begin clears everything posted here.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /** Bumped on every begin, so results of an older generation are ignored. */
    public int generation;
    /** The server the current generation was started for. */
    public String currentServerId;
    /** When the current generation started. */
    public long firstAttemptTime;

    /** Whether the remote config is fresh enough for this generation. */
    public boolean pingFresh;
    /** Whether the time sync is fresh enough for this generation. */
    public boolean ready;
    /** Retries used by the current generation. */
    public int retryCount;


    /** Starts a new generation for the given server unless it is null, empty or already current. */
    public void begin(String serverId, boolean hasData) {
        // Calling again with the current server keeps the running generation and its retries
        // untouched.
        if (serverId == null || serverId.isEmpty() || serverId.equals(currentServerId)) return;
        generation++; // invalidate any in-flight work for the old server
        // Cleared before the blocked-country check, so for a blocked country isCurrent stays false
        // for every request id.
        currentServerId = null;
        handler.removeCallbacksAndMessages(null); // stop the previous generation's retries
        if (!VpnManager.getInstance().isBlockedCountry()) {
            currentServerId = serverId;
            firstAttemptTime = System.currentTimeMillis();
            retryCount = 0;
            pingFresh = false;
            ready = false;
            // Captured so every callback of this generation can check it is still current.
            int requestId = generation;
            ResumeCheck resumeCheck = new ResumeCheck(this, requestId, hasData);
            b0_2 callable = new b0_2(2);
            Observable observable = new CallableObservable(callable, 0)
                    .subscribeOn(Schedulers.io())
                    .observeOn(MainSchedulers.getMainThread());
            // Both observers are built around the same resumeCheck.
            TimestampUpdater onNext = new TimestampUpdater(resumeCheck, 0);
            TimestampUpdater onError = new TimestampUpdater(resumeCheck, 1);
            observable.subscribe(onNext, onError);
        }
    }

    public boolean isCurrent(int requestId) {
        // Current means the same generation, this server still connected, and a VPN network
        // present.
        return requestId == this.generation
                && this.currentServerId != null
                && this.currentServerId.equals(Telemetry.TELEMETRY.getConnectedServerId())
                && VpnUtils.hasVpnNetwork(SwanApplication.getInstance());
    }

    /**
     * One retry: re-checks the remote config and the time sync, waits for the remote config
     * if it is still not fresh, otherwise continues with {@link #loadOrSchedule}.
     */
    public void retryLoad(int requestId) {
        if (!isCurrent(requestId)) return;
        // At most 3 retries per generation. The count is reset only in begin.
        if (retryCount >= RETRY_LIMIT) return;
        retryCount++;

        // only ever promoted to true here
        if (!pingFresh) {
            RemoteConfigManager.loadRemote();
            if (RemoteConfigManager.Companion.getSavedAtMs() > firstAttemptTime)
                pingFresh = true;
        }
        // The time sync counts once it happened after the generation started.
        if (!ready && TimeUtils.getLastSyncTime() > firstAttemptTime) ready = true;

        if (!pingFresh) {
            // wait for a fresh remote config, then continue
            RemoteConfigManager.requestWhenOnline(new ReadyCallback(this, requestId));
            return;
        }
        loadOrSchedule(requestId);
    }

    public void loadOrSchedule(int requestId) {
        if (!isCurrent(requestId)) return;
        if (!ready && TimeUtils.getLastSyncTime() > firstAttemptTime) ready = true;
        // Until the time sync is fresh, only a further retry is scheduled. Then the fetch is started
        // with this request id.
        if (!ready) {
            scheduleRetry(requestId);
            return;
        }
        VpnManager manager = VpnManager.getInstance();
        // Whichever way the fetch ends, scheduleRetry then decides whether another retry is due.
        manager.pendingStore.startRequest(manager, 0, 2, false, false, new ResultCallback() {
            @Override
            public void onSuccess(List earlyServers) {
                scheduleRetry(requestId);
            }

            @Override
            public void onFailure2(String msg) {
                scheduleRetry(requestId);
            }
        });
    }

    /** Posts the next retry: 10s after the first retry, 60s otherwise, until both checks are fresh
     *  or the retries run out. */
    public void scheduleRetry(int requestId) {
        if (!isCurrent(requestId) || (pingFresh && ready)
                || retryCount >= RETRY_LIMIT) return;
        Runnable r = new DelayedRetry(this, requestId, 1);
        // Timeline: the first retry at start + 10 s, the second 10 s later, the third 60 s after
        // that, and then none, since the count reaches 3.
        long delay = retryCount == 1
                ? RETRY_STAGGER_MS
                : RETRY_BASE_MS;
        handler.postDelayed(r, delay);
    }

}
