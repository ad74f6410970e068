/*
 * Runnable with two modes chosen by constructor. The ConnectionAttempt mode waits for the port,
 * then queues the HTTPS and HTTP probe requests on the session's executor, ending through
 * onDeadline when less than a second remains. The SubscriptionViewModel2 mode retries purchase
 * verification with the next attempt number.
 */
package app.callbacks;

import android.os.SystemClock;

import app.billing.ClockSource;
import app.ui.handlers.SubscriptionViewModel2;

public final class ProbeTask implements Runnable {
    /**
     * 0 selects the connection-probe mode, 1 purchase verification; run treats any value other
     * than 0 as the latter.
     */
    public final int state;
    public final Object target;
    /**
     * Absolute time in milliseconds on the SystemClock.elapsedRealtime scale.
     */
    public final long deadline;
    public final int attempt;

    public ProbeTask(ConnectionAttempt session, ClockSource clockSource, long deadline, int attempt) {
        this.state = 0;
        this.target = session;
        this.deadline = deadline;
        this.attempt = attempt;
    }

    public ProbeTask(SubscriptionViewModel2 task, long deadline, int attempt) {
        this.state = 1;
        this.target = task;
        this.deadline = deadline;
        this.attempt = attempt;
    }

    @Override
    public void run() {
        switch (this.state) {
            case 0: {
                ConnectionAttempt probeSession = (ConnectionAttempt) this.target;
                long deadline = this.deadline;
                int i = this.attempt;
                try {
                    if (probeSession.resultState.g()) {
                        return;
                    }
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    // A deadline of 10500 at elapsed 9600 leaves 900 ms, under the 1000 ms
                    // minimum, so the session is ended via onDeadline.
                    if (deadline - elapsedRealtime < 1000) {
                        probeSession.onDeadline();
                        return;
                    }
                    // Each wait is capped at 1.5 s or the deadline, whichever is sooner. On
                    // failure, unless a result already exists, both schemes are recorded as
                    // SOCKS_NOT_READY and the latch is released.
                    if (!ProxyProbe.waitForPort(i, Math.min(deadline, elapsedRealtime + 1500L), probeSession)) {
                        if (!probeSession.resultState.g()) {
                            ProbeResult socksNotReady = ProbeResult.failure("SOCKS_NOT_READY", "");
                            probeSession.onRequestResult("https", socksNotReady);
                            probeSession.onRequestResult("http", socksNotReady);
                            probeSession.releaseLatch();
                        }
                    } else {
                        if (probeSession.resultState.g()) {
                            return;
                        }
                        // Checked again because the port wait may have used most of the remaining
                        // budget.
                        if (deadline - SystemClock.elapsedRealtime() < 1000) {
                            probeSession.onDeadline();
                            return;
                        }
                        boolean complete;
                        // Only the first task to get here starts the requests.
                        synchronized (probeSession) {
                            if (probeSession.finished) {
                                return;
                            }
                            probeSession.finished = true;
                            complete = probeSession.resultState.g();
                        }
                        // A result that arrived before the flag was set releases the latch instead
                        // of starting requests.
                        if (complete) {
                            probeSession.releaseLatch();
                            return;
                        }
                        try {
                            // If the executor rejects a request task, that scheme is recorded as
                            // HTTP_FAILED and the first latch is counted down once here.
                            probeSession.executor.execute(new Generate204Task(i, probeSession, 0));
                        } catch (RuntimeException e7) {
                            probeSession.onRequestResult("https", ProbeResult.failure("HTTP_FAILED", ""));
                            probeSession.latchPair.getFirst().countDown();
                        }
                        try {
                            probeSession.executor.execute(new Generate204Task(i, probeSession, 1));
                        } catch (RuntimeException e9) {
                            probeSession.onRequestResult("http", ProbeResult.failure("HTTP_FAILED", ""));
                            probeSession.latchPair.getFirst().countDown();
                        }
                    }
                } finally {
                    // Runs on every exit path, including the early returns.
                    probeSession.latchPair.getFirst().countDown();
                }
                break;
            }
            default: {
                SubscriptionViewModel2 subscriptionViewModel2 = (SubscriptionViewModel2) this.target;
                long deadline = this.deadline;
                // A task built with attempt 2 calls verifyPurchase(3, deadline).
                subscriptionViewModel2.verifyPurchase(this.attempt + 1, deadline);
                break;
            }
        }
    }
}
