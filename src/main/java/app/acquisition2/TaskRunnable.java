package app.acquisition2;

import app.auth.nativeflow.RequestContext;
import app.core.BitSetDelegate;

/**
 * The controller's timers. Kinds 1 (an upload retry is due) and 2 (the wait after a failed attempt
 * is over) run on the main looper and move the step to the controller's executor as kind 3 or 4,
 * only while their session is still the current one.
 */
public final class TaskRunnable implements Runnable {
    public final AcquisitionController controller;
    public final RequestContext session;
    public final int kind;

    public TaskRunnable(AcquisitionController controller, RequestContext session, int kind) {
        this.controller = controller;
        this.session = session;
        this.kind = kind;
    }

    @Override
    public void run() {
        AcquisitionController controller = this.controller;
        switch (this.kind) {
            case 1:
            case 2:
                controller.postIfCurrent(this.session, new TaskRunnable(controller, this.session, this.kind + 2));
                return;
            case 3: {
                // The pending record is uploaded again; without one there is nothing left to send.
                controller.retryTask = null;
                BitSetDelegate pending = controller.acquisitionHelper.loadPendingAcquisition(controller.context);
                if (pending == null) {
                    controller.finish();
                    return;
                }
                controller.reportReferrer(pending);
                return;
            }
            default:
                controller.timeoutTask = null;
                controller.resume();
                return;
        }
    }
}
