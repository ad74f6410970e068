/*
 * Reacts to start and stop events, with kind choosing the behaviour. For kind 0, onStart pushes
 * the shared AppHandlers.workQueue task three seconds out on the main handler and, in the main
 * process only, tells SessionSyncManager the app is in the foreground. For kind 0, onStop also
 * acts only in the main process: it clears the default acquisition controller's started flag and
 * posts a state-change task the first time completed flips to true. For any other kind, onStart
 * and onStop set the watcher's shared foreground flag before calling refresh, so refresh reads the
 * new value.
 */
package app.startup;

import app.acquisition2.AcquisitionController;
import app.acquisition2.SharedStateHolder;
import app.acquisition2.StateChangeRunnable;
import app.billing.SessionSyncManager;
import app.callbacks.AppHandlers;
import app.callbacks.VpnUtils;
import app.foreground.ForegroundWatcher;

import android.content.Context;
import android.os.Handler;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.fenrivel.haloswan.SwanApplication;

/**
 * Lifecycle observer for two kinds of target. Kind 0 expects a SwanApplication, and any other kind
 * a ForegroundWatcher. A target of the wrong type throws ClassCastException on the cast.
 */
public final class LifecycleTask
implements DefaultLifecycleObserver {
    /**
     * Chooses the branch in onStart and onStop; only 0 has its own branch, and every other value
     * takes the watcher path.
     */
    public final int kind;
    public final Object target;

    public LifecycleTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onStart(LifecycleOwner owner) {
        switch (this.kind) {
            case 0: {
                Context application = (SwanApplication) this.target;
                application.getApplicationContext();
                Handler handler = AppHandlers.mainHandler;
                app.core.StartupTask delayedTask = AppHandlers.workQueue;
                // Removing before posting leaves a single pending copy, so repeated starts push
                // the three-second deadline back instead of queuing duplicates.
                handler.removeCallbacks(delayedTask);
                handler.postDelayed(delayedTask, 3000L);
                // The package name equals the current process name only in the main process, so
                // secondary processes skip the session sync.
                if (application.getPackageName().equals(VpnUtils.getProcessName(application, android.os.Process.myPid()))) {
                    SessionSyncManager.INSTANCE.onForeground();
                }
                return;
            }
            default: {
                ForegroundWatcher monitor = (ForegroundWatcher) this.target;
                monitor.state.foreground = true;
                monitor.refresh();
                return;
            }
        }
    }

    @Override
    public final void onStop(LifecycleOwner owner) {
        switch (this.kind) {
            case 0:
                if (((SwanApplication) this.target).getPackageName()
                        .equals(VpnUtils.getProcessName((SwanApplication) this.target, android.os.Process.myPid()))) {
                    AcquisitionController controller = SharedStateHolder.DEFAULT_CONTROLLER;
                    controller.started = false;
                    // compareAndSet posts the state-change task at most once per controller, even
                    // if onStop runs repeatedly or on several threads.
                    if (controller.completed.compareAndSet(false, true)) {
                        controller.postTask(new StateChangeRunnable(controller, 1));
                    }
                }
                return;
            default: {
                ForegroundWatcher monitor = (ForegroundWatcher) this.target;
                monitor.state.foreground = false;
                monitor.refresh();
                return;
            }
        }
    }
}
