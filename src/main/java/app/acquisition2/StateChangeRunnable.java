package app.acquisition2;

/**
 * Runs on the controller's executor after a change the acquisition run waits for. Kind 0: an
 * internet network became available (StartupTask 9). Kind 1: the app came to the foreground with
 * its session synced, or went to the background (SessionSyncManager, LifecycleTask). Each clears
 * the flag that kept its poster from queueing it twice, then lets the controller go on.
 */
public final class StateChangeRunnable implements Runnable {
    public final AcquisitionController controller;
    public final int kind;

    public StateChangeRunnable(AcquisitionController controller, int kind) {
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public void run() {
        AcquisitionController controller = this.controller;
        switch (this.kind) {
            case 0:
                controller.shutdown.set(false);
                controller.resume();
                return;
            default:
                controller.completed.set(false);
                // In the background the waiting timeout is dropped (scheduleDelayed schedules
                // nothing while started is false); in the foreground a run is started once the
                // start-up task has initialized the controller, or a waiting one goes on.
                if (!controller.started) {
                    controller.scheduleDelayed();
                    return;
                }
                if (controller.session == null) {
                    if (controller.initialized && controller.appContext != null) {
                        controller.start(controller.appContext, false);
                    }
                    return;
                }
                controller.resume();
                return;
        }
    }
}
