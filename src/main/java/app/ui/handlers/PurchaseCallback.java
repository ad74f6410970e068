/*
 * Takes either a HomeOfferSpec or a ServerClock in the shared callback field. Each interface
 * method casts that field to the type it needs. onSubscriptions posts a DispatchTask with the
 * entries to the model's mainHandler. deliver applies an offer list directly: it stores the offer
 * and a signature of the list, then notifies the model.
 */
package app.ui.handlers;

import app.auth.SubscriptionsListener;
import app.collect.Analytics;
import app.billing.DispatchTask;
import app.billing.ResultCallback2;
import timing.ServerClock;
import com.fenrivel.haloswan.pay.SubscriptionRecoveryState;
import java.util.ArrayList;
import app.billing2.HomeOfferSpec;
import app.billing2.ItemList;

// Serves both the subscription list delivery and the offer result of one
// request. The offer result is applied only while the request is still the
// current one for the same account and no recovery action is running.
public final class PurchaseCallback implements ResultCallback2, SubscriptionsListener {
    public final SubscriptionViewModel2 viewModel;
    public final long requestId;
    public final long stateVersion;
    /**
     * Typed Object because it holds one of two types; only the method matching the constructor
     * used may be called, or the cast throws ClassCastException.
     */
    public final Object callback;

    /**
     * The two constructors differ in where the long sits relative to the callback, which is how
     * the overloads are told apart.
     */
    public PurchaseCallback(SubscriptionViewModel2 viewModel, long requestId, long stateVersion, HomeOfferSpec callback) {
        this.viewModel = viewModel;
        this.requestId = requestId;
        this.stateVersion = stateVersion;
        this.callback = callback;
    }

    public PurchaseCallback(SubscriptionViewModel2 viewModel, long requestId, ServerClock callback, long stateVersion) {
        this.viewModel = viewModel;
        this.requestId = requestId;
        this.callback = callback;
        this.stateVersion = stateVersion;
    }

    @Override
    public void onSubscriptions(ArrayList entries) {
        ServerClock slot = (ServerClock) callback;
        SubscriptionViewModel2 viewModel = this.viewModel;
        viewModel.mainHandler.post(new DispatchTask(viewModel, requestId, entries, slot, stateVersion));
    }

    @Override
    public void deliver(ItemList list) {
        HomeOfferSpec callback = ((HomeOfferSpec) this.callback);
        SubscriptionViewModel2 viewModel = this.viewModel;
        // In this path requestId is compared with the account generation and stateVersion with the
        // model's generation. For example, a list requested under account generation 7 is dropped
        // once the account is at 8. An empty list is ignored too.
        if (viewModel.closed
                || requestId != viewModel.userSession.currentGeneration()
                || stateVersion != viewModel.generation
                || viewModel.action != SubscriptionRecoveryState.Action.NONE
                || !list.hasItems()
        ) {
            return;
        }
        viewModel.pendingTask = null;
        viewModel.homeOffer = callback;
        viewModel.accountKey = Analytics.offerSignature(viewModel.getApplication(), list);
        viewModel.notifyState();
    }
}
