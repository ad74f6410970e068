package app.acquisition2;

import android.content.Context;

import androidx.appcompat.app.k0_2;

import app.auth.nativeflow.RequestContext;
import app.common.SessionStep;
import app.core.BitSetDelegate;

import com.android.installreferrer.api.InstallReferrerStateListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One attempt's step after the app instance id: a pending record is reported as it is; otherwise
 * the Play install referrer is read on ReferrerExecutors (connect and read by ReferrerRunnable 1,
 * a 10 s deadline by ReferrerRunnable 0, the disconnect by ReferrerRunnable 2) and its one result
 * comes back to the controller's executor: the details go on to resolveWith, a failure to
 * handleFailure (retried unless Play says the feature, the call or the permission is wrong).
 */
public final class ReferrerFetcher implements Runnable, InstallReferrerStateListener {
    public final AcquisitionController controller;
    public final k0_2 attempt;
    public final RequestContext session;
    public final BitSetDelegate pending;
    public final Context context;
    public final CountDownLatch latch = new CountDownLatch(1);
    public final AtomicBoolean delivered = new AtomicBoolean();
    public final AtomicBoolean permitHeld = new AtomicBoolean();
    public volatile AcquisitionPayload client;
    public volatile int responseCode;
    public volatile boolean connectDone;
    public volatile boolean resultDone;
    public volatile boolean endScheduled;
    public volatile boolean endDone;
    public volatile boolean endSuccess;
    public volatile ScheduledFuture timeout;
    public volatile SessionStep details;
    public volatile int resultCode;

    public ReferrerFetcher(AcquisitionController controller, k0_2 attempt, RequestContext session,
            BitSetDelegate pending, Context context) {
        this.controller = controller;
        this.attempt = attempt;
        this.session = session;
        this.pending = pending;
        this.context = context;
    }

    /**
     * First run: begins the step. Run again after deliver: hands the result to the controller.
     */
    @Override
    public void run() {
        AcquisitionController controller = this.controller;
        if (!controller.isActive(this.attempt)) {
            return;
        }
        if (!this.delivered.get()) {
            if (this.pending != null) {
                controller.resolveWith(this.attempt, null);
                return;
            }
            start();
            return;
        }
        SessionStep details = this.details;
        int code = this.resultCode;
        if (code == 0 && details != null) {
            controller.referrerData = details;
            controller.token = details.referrerSource;
            controller.timestamp = System.currentTimeMillis();
            controller.resolveWith(this.attempt, details.referrerSource);
            return;
        }
        controller.handleFailure(this.attempt, code != 2 && code != 3 && code != 4);
    }

    /**
     * At most five reads run at once; a sixth, or one the read pool cannot take, fails with 1
     * (service unavailable).
     */
    public void start() {
        if (!ReferrerExecutors.limiter.tryAcquire()) {
            deliver(null, 1);
            return;
        }
        this.permitHeld.set(true);
        ReferrerExecutors.sharedRef.ref.set(this);
        try {
            this.timeout = ReferrerExecutors.scheduler.schedule(new ReferrerRunnable(this, 0), 10L, TimeUnit.SECONDS);
            ReferrerExecutors.readExecutor.execute(new ReferrerRunnable(this, 1));
        } catch (RejectedExecutionException e) {
            deliver(null, 1);
            this.resultDone = true;
            release();
        }
    }

    public boolean isActive() {
        return !this.delivered.get() && !this.attempt.c;
    }

    /**
     * Only the first result counts (the read's or the deadline's).
     */
    public void deliver(SessionStep details, int code) {
        if (!this.delivered.compareAndSet(false, true)) {
            return;
        }
        ScheduledFuture timeout = this.timeout;
        if (timeout != null) {
            timeout.cancel(false);
        }
        this.details = details;
        this.resultCode = code;
        this.controller.postIfCurrent(this.session, this);
    }

    /**
     * Once the connect has returned and the read is over, an open client is ended on the cleanup
     * pool, once.
     */
    public synchronized void onFinished() {
        if (!this.connectDone || !this.resultDone || this.client == null || this.endScheduled) {
            return;
        }
        this.endScheduled = true;
        try {
            ReferrerExecutors.cleanupExecutor.execute(new ReferrerRunnable(this, 2));
        } catch (RejectedExecutionException e) {
            this.endDone = true;
        }
    }

    /**
     * The read permit is given back when the read is over and no client is left to end.
     */
    public void release() {
        if (this.resultDone && (this.client == null || this.endDone || !this.connectDone)
                && this.permitHeld.compareAndSet(true, false)) {
            ReferrerExecutors.sharedRef.ref.compareAndSet(this, null);
            ReferrerExecutors.limiter.release();
        }
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        this.responseCode = responseCode;
        this.latch.countDown();
    }

    /**
     * A lost connection before the setup answer counts as SERVICE_DISCONNECTED (-1).
     */
    @Override
    public void onInstallReferrerServiceDisconnected() {
        if (this.latch.getCount() > 0) {
            this.responseCode = -1;
            this.latch.countDown();
        }
    }
}
