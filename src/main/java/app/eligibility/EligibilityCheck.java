package app.eligibility;

import com.fenrivel.haloswan.pay.SubscriptionRecoveryState;

import java.util.function.BooleanSupplier;

import app.billing2.HomeOfferSpec;
import app.ui.handlers.SubscriptionViewModel2;

/** Whether a home-offer launch still belongs to the page flow that started it: the same request, still buying this offer. */
public final class EligibilityCheck implements BooleanSupplier {
    public final SubscriptionViewModel2 viewModel;
    public final long requestId;
    public final HomeOfferSpec spec;

    public EligibilityCheck(SubscriptionViewModel2 viewModel, long requestId, HomeOfferSpec spec) {
        this.viewModel = viewModel;
        this.requestId = requestId;
        this.spec = spec;
    }

    @Override
    public boolean getAsBoolean() {
        SubscriptionViewModel2 vm = viewModel;
        return vm.isCurrentRequest(requestId) && vm.action == SubscriptionRecoveryState.Action.PURCHASE
                && vm.replacingHomeOffer && vm.homeOffer == spec;
    }
}
