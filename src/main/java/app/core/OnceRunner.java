package app.core;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.callbacks.ConnectionAttempt;

import kotlin.jvm.functions.Function0;

/**
 * Run-once 状态标志 + 待执行动作。
 */
public final class OnceRunner {

    public volatile ConnectionAttempt pendingJob;
    public volatile boolean initialized;
    public final AtomicBoolean started = new AtomicBoolean(false);
    public final AtomicBoolean stopRequested = new AtomicBoolean(false);
    public final AtomicBoolean destroyed = new AtomicBoolean(false);

    /**
     * With a count of 1, a single countDown releases every waiter, and later countDowns change
     * nothing.
     */
    public final CountDownLatch readyLatch = new CountDownLatch(1);
    public final AtomicReference pendingAction = new AtomicReference(null);

    public OnceRunner(long first, long second, long third) {}

    /**
     * Lets go of the probe attempt this runner started, if any: its latch is released, so nothing
     * waits on it any longer.
     */
    public void release() {
        ConnectionAttempt job = pendingJob;
        if (job != null) {
            job.releaseLatch();
        }
    }

    /**
     * 执行并清除待处理动作
     */
    public void runPendingAction() {
        // getAndSet(null) hands a given action to only one of several concurrent callers, so each
        // stored action runs at most once. It is cleared before invoking, so an action that throws
        // is not retried.
        Function0 action = (Function0) pendingAction.getAndSet(null);
        if (action != null) {
            action.invoke();
        }
    }
}
