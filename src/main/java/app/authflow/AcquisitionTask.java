package app.authflow;

import android.content.Context;

import app.acquisition2.AcquisitionController;

/**
 * Kind 4 is the start-up step of install attribution (app.core.StartupTask 4), run once on the
 * controller's executor: the controller is marked initialized with the application context and
 * its run starts (or resumes from its journal).
 */
public final class AcquisitionTask implements Runnable {
    public final int kind;
    public final AcquisitionController controller;
    public final Context context;

    public AcquisitionTask(int kind, AcquisitionController controller, Context context) {
        this.kind = kind;
        this.controller = controller;
        this.context = context;
    }

    @Override
    public void run() {
        AcquisitionController controller = this.controller;
        controller.initialized = true;
        controller.appContext = this.context;
        controller.start(this.context, false);
    }
}
