/*
 * Maps an int kind to one startup or shutdown step, run on whatever thread executes the task. Kind
 * 4 wires the session, foreground, grant and acquisition singletons to EventBus and the process
 * lifecycle. It is guarded by SessionSyncManager.refreshPending, and kind 9 is guarded by a
 * compare-and-set on the controller's shutdown flag, so each acts once. Kind 11 claims the pending
 * diagnostics key, samples resources, updates baselines and peaks, logs, and reschedules if a
 * newer key is waiting. Kinds without a case return at once.
 */
package app.core;

import android.content.Context;
import android.os.SystemClock;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.acquisition2.AcquisitionController;
import app.acquisition2.SharedStateHolder;
import app.acquisition2.StateChangeRunnable;
import app.auth.AuthManager;
import app.auth.nativeflow.JalsaNoUtils;
import app.authflow.AcquisitionTask;
import app.billing.SessionSyncManager;
import app.callbacks.VpnAnalytics;
import app.foreground.ForegroundWatcher;
import app.ixsatec.FdCounts;
import app.ixsatec.NativeDiagnostics;
import app.ixsatec.ResourceSnapshot;
import app.ixsatec.ServerKey;
import app.pendinglink.FirstOpenReporter;
import app.startup.LifecycleTask;

import com.tencent.mmkv.MMKV;
import com.fenrivel.haloswan.SwanApplication;
import com.fenrivel.haloswan.pay.access.VpnAccessGrantManager;
import org.greenrobot.eventbus.EventBus;

/**
 * Each kind runs one startup or shutdown step. (The kinds that only forward to an ad or transport
 * SDK's static call, which no app code constructs, stand in leftout/app/core/StartupTask.java.)
 */
public final class StartupTask implements Runnable {
    public final int kind;

    public StartupTask(int kind) {
        this.kind = kind;
    }

    private void doNothing() {}

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                CoreLifecycle.stopCurrent();
                return;
            }
            case 1:
                return;
            case 3: {
                Context context = SwanApplication.appContext;
                return;
            }
            case 4: {
                Context context = SwanApplication.appContext;
                SessionSyncManager manager = SessionSyncManager.INSTANCE;
                // refreshPending is set before any other work, so a later run skips the whole
                // block even if this one throws partway.
                if (!manager.refreshPending) {
                    manager.refreshPending = true;
                    FirstOpenReporter.getInstance().getClass();
                    // 记录首次打开时间：已有记录时保持不变
                    MMKV mmkv = MMKV.defaultMMKV();
                    long firstOpenAt = mmkv.getLong("halopay_first_open_sent_54ad0a78-f924-4784-b445-b71b222aa8b5_client_first_open_at_v1",
                            0L);
                    long now = System.currentTimeMillis();
                    // A stored value above zero wins, and otherwise the current time is stored.
                    // For example, stored 0 means now (say 1000) is written, while stored 500
                    // makes now 500, equal to the stored value, so nothing is written.
                    if (firstOpenAt > 0L) {
                        now = firstOpenAt;
                    }
                    if (now != firstOpenAt) {
                        mmkv.putLong("halopay_first_open_sent_54ad0a78-f924-4784-b445-b71b222aa8b5_client_first_open_at_v1",
                                now);
                    }
                    // lastSessionId is set before the manager is registered, so it is in place by
                    // the time the manager can receive events.
                    manager.lastSessionId = AuthManager.getInstance().currentGeneration();
                    EventBus.getDefault().register(manager);
                    ForegroundWatcher billingService = ForegroundWatcher.INSTANCE;
                    // The registered flag keeps ForegroundWatcher from a second EventBus
                    // registration and from a second lifecycle observer.
                    if (!billingService.registered) {
                        billingService.registered = true;
                        EventBus.getDefault().register(billingService);
                        LifecycleOwner processLifecycle = ProcessLifecycleOwner.get();
                        // The foreground state is seeded with whether the process lifecycle is
                        // already at STARTED or RESUMED.
                        boolean started = processLifecycle.getLifecycle().getCurrentState().compareTo(Lifecycle.State.STARTED) >= 0;
                        billingService.state.foreground = started;
                        processLifecycle.getLifecycle().addObserver(new LifecycleTask(billingService, 1));
                    }
                    VpnAccessGrantManager nativeGrantManager = VpnAccessGrantManager.INSTANCE;
                    // The check and set of sessionActive happen under the GrantManager lock, so
                    // concurrent runs cannot both register it. Registration is also skipped when
                    // EventBus.isRegistered returns true.
                    synchronized (nativeGrantManager) {
                        if (!nativeGrantManager.sessionActive) {
                            nativeGrantManager.sessionActive = true;
                            if (!EventBus.getDefault().isRegistered(nativeGrantManager)) {
                                EventBus.getDefault().register(nativeGrantManager);
                            }
                        }
                    }
                    // attach and verifyDevice run on every pass through this block, even when
                    // sessionActive was already set.
                    nativeGrantManager.attach();
                    FirstOpenReporter.getInstance().verifyDevice(SwanApplication.appContext);
                    AcquisitionController controller = SharedStateHolder.DEFAULT_CONTROLLER;
                    Context capturedContext = SwanApplication.appContext;
                    // compareAndSet lets only the first caller post the acquisition task, even
                    // when callers run on different threads.
                    if (controller.startedFlag.compareAndSet(false, true)) {
                        controller.postTask(new AcquisitionTask(4, controller, capturedContext));
                    }
                    // The lifecycle state is read again here, and onForeground is called directly
                    // when the process is at least STARTED at this point.
                    if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState().compareTo(Lifecycle.State.STARTED) >= 0) {
                        manager.onForeground();
                    }
                }
                return;
            }
            case 7:
                VpnAnalytics.logAppLaunch();
                return;
            case 9: {
                AcquisitionController controller2 = SharedStateHolder.DEFAULT_CONTROLLER;
                // Only the first run flips shutdown and posts the state change, and later runs do
                // nothing.
                if (controller2.shutdown.compareAndSet(false, true)) {
                    controller2.postTask(new StateChangeRunnable(controller2, 0));
                }
                return;
            }
            case 10:
                EventBus.getDefault().post(new JalsaNoUtils());
                return;
            case 11: {
                ServerKey key;
                try {
                    // getAndSet(null) claims the pending key, so two runs cannot both log the same
                    // key.
                    ServerKey serverKey = (ServerKey) NativeDiagnostics.pendingOp.getAndSet(null);
                    if (serverKey != null) {
                        ResourceSnapshot full;
                        try {
                            full = NativeDiagnostics.captureSnapshot();
                        } catch (Throwable th) {
                            // If sampling throws, a snapshot of -1 values is used instead.
                            // Math.max then leaves any earlier peak at or above -1 unchanged.
                            full = new ResourceSnapshot(-1, -1, -1, -1, -1, new FdCounts(-1));
                        }
                        long createdAt = serverKey.createdAt;
                        // Baselines reset only for a new non-negative createdAt. For example, key
                        // 42 after lastSampleId 41 resets them, while a second flush for 42 only
                        // updates peaks and logs.
                        if (createdAt >= 0 && createdAt != NativeDiagnostics.lastSampleId) {
                            NativeDiagnostics.lastSampleId = serverKey.createdAt;
                            NativeDiagnostics.fdBaseline = full.fds;
                            NativeDiagnostics.threadBaseline = full.threads;
                        }
                        NativeDiagnostics.fdPeak = Math.max(NativeDiagnostics.fdPeak, full.fds);
                        NativeDiagnostics.threadPeak = Math.max(NativeDiagnostics.threadPeak, full.threads);
                        NativeDiagnostics.lastFlushTime = SystemClock.elapsedRealtime();
                        NativeDiagnostics.logDiagnostics(serverKey, full);
                    }
                } catch (Throwable th2) {
                    NativeDiagnostics.flushScheduled.set(false);
                    ServerKey retry = (ServerKey) NativeDiagnostics.pendingOp.get();
                    if (retry != null) {
                        NativeDiagnostics.scheduleFlush(retry.createdAt, retry.key);
                    }
                    throw th2;
                }
                // The flag is cleared before pendingOp is read again, so a key stored after the
                // getAndSet above is rescheduled here.
                NativeDiagnostics.flushScheduled.set(false);
                key = (ServerKey) NativeDiagnostics.pendingOp.get();
                if (key == null) {
                    return;
                }
                NativeDiagnostics.scheduleFlush(key.createdAt, key.key);
                return;
            }
        }
    }
}
