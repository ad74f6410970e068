/*
 * Hands a loaded subscription list back to its view model. It posts a ListDispatch onto the
 * model's mainHandler, carrying the request id and ServerClock given at construction, the entries
 * as received, and the fixed kind 8.
 */
package app.ui.handlers;

import timing.ServerClock;
import app.pendinglink.SubscriptionListener;
import java.util.List;
import retry.ListDispatch;

public final class DeviceListCallback implements SubscriptionListener {
    public final SubscriptionViewModel2 owner;
    public final long requestId;
    public final ServerClock callback;

    public DeviceListCallback(SubscriptionViewModel2 viewModel, long requestId, ServerClock callback) {
        this.owner = viewModel;
        this.requestId = requestId;
        this.callback = callback;
    }

    @Override
    public final void onSubscriptionsLoaded(List entries) {
        SubscriptionViewModel2 viewModel = this.owner;
        viewModel.mainHandler.post(new ListDispatch(viewModel, requestId, entries, callback, 8));
    }
}
