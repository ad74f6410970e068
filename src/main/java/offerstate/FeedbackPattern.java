package offerstate;

import app.billing2.HomeOfferRepository;
import app.billing2.Identity;

import com.fenrivel.haloswan.ui.homeoffer.HomeOfferPresenter;

import events.SuccessCallback;

/**
 * The ends of a presenter's in-app message check (HomeOfferPresenter.startBillingCheck), for the
 * identity it started under, chosen by kind: 1 runs once when the check is over and lifts the
 * block that hid the banners meanwhile; 0 runs when a message updated the subscription, so the
 * offer is fetched anew.
 */
public final class FeedbackPattern implements SuccessCallback {
    public final HomeOfferPresenter presenter;
    public final Identity identity;
    public final int kind;

    public FeedbackPattern(HomeOfferPresenter presenter, Identity identity, int kind) {
        this.presenter = presenter;
        this.identity = identity;
        this.kind = kind;
    }

    @Override
    public void run() {
        HomeOfferPresenter presenter = this.presenter;
        // Another session or a closed presenter keeps nothing of this check.
        if (presenter.closed || identity == null || !identity.equals(Identity.fromSession())) {
            return;
        }
        switch (kind) {
            case 0:
                HomeOfferRepository.getInstance().invalidate();
                return;
            default:
                presenter.offerState.blocked = false;
                presenter.scheduleRefresh();
                return;
        }
    }
}
