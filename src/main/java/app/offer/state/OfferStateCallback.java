package app.offer.state;

import com.fenrivel.haloswan.ui.MainActivity;

/**
 * Runs when the main screen's offer task fires: the screen shows its current status again, unless
 * it is going away.
 */
public final class OfferStateCallback implements Runnable {
    public final OfferStateTask task;
    public final MainActivity activity;

    public OfferStateCallback(OfferStateTask task, MainActivity activity) {
        this.task = task;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        activity.showStatus();
    }
}
