package refresh;

import app.ui.handlers.SubscriptionViewModel;

// Timed refreshes of the subscription screen: kind 1 is the 3 s retry, kind 10 the 60 s refresh while the screen is resumed.
public final class RefreshTask implements Runnable {
    public final SubscriptionViewModel viewModel;
    public final int kind;

    public RefreshTask(SubscriptionViewModel viewModel, int kind) {
        this.viewModel = viewModel;
        this.kind = kind;
    }

    @Override
    public void run() {
        SubscriptionViewModel model = this.viewModel;
        if (model.cleared) {
            return;
        }
        if (kind == 1) {
            model.retryScheduled = false;
            model.refresh(true);
            return;
        }
        if (model.isStale) {
            model.refresh(false);
            model.isSnapshotCurrent.postDelayed(this, 60000L);
        }
    }
}
