package app.ui.handlers;

import java.util.List;

import app.pendinglink.SubscriptionListener;

// Hands the device subscriptions of one refresh to the view model's handler with the refresh's two ids.
public final class RefreshListener implements SubscriptionListener {
    public final SubscriptionViewModel viewModel;
    public final long requestState;
    public final long generation;

    public RefreshListener(SubscriptionViewModel viewModel, long requestState, long generation) {
        this.viewModel = viewModel;
        this.requestState = requestState;
        this.generation = generation;
    }

    @Override
    public void onSubscriptionsLoaded(List subscriptions) {
        SubscriptionViewModel model = this.viewModel;
        model.isSnapshotCurrent.post(new ViewModelTask(model, requestState, generation, subscriptions, 0));
    }
}
