package retry;

import java.util.List;

import app.ui.handlers.SubscriptionViewModel2;
import timing.ServerClock;

/**
 * Hands a loaded list to its owner on the main thread; kind picks the owner. Kind 8: the device
 * subscriptions a subscription page asked for (signed out) become its entitlement, when the
 * request is still the one the page's sync gate awaits.
 */
public final class ListDispatch implements Runnable {
    public final Object target;
    public final long requestId;
    public final List list;
    public final Object token;
    public final int kind;

    public ListDispatch(Object target, long requestId, List list, Object token, int kind) {
        this.target = target;
        this.requestId = requestId;
        this.list = list;
        this.token = token;
        this.kind = kind;
    }

    @Override
    public void run() {
        SubscriptionViewModel2 viewModel = (SubscriptionViewModel2) target;
        ServerClock request = (ServerClock) token;
        if (viewModel.closed) {
            return;
        }
        // requestId is the account the request was made for.
        if (requestId != viewModel.userSession.currentGeneration()) {
            viewModel.checkAccountChange();
            return;
        }
        // Signed out, only a verified or linked halo subscription counts.
        if (list != null && viewModel.purchaseFlow.isValidTimestamp(request, requestId)) {
            viewModel.entitlement = SubscriptionViewModel2.findHaloEntitlement(list, true);
            viewModel.notifyState();
        }
        viewModel.onPurchaseResult(request);
    }
}
