package offerstate;

import app.billing.ResultCallback2;
import app.billing2.HomeOffer;
import app.billing2.Identity;
import app.billing2.ItemList;

import com.fenrivel.haloswan.ui.homeoffer.HomeOfferPresenter;
import com.fenrivel.haloswan.ui.homeoffer.HomeOfferUiModel;

/**
 * The price check of a loaded home offer (CheckoutTask): the offer shows only when the store sells
 * its product, base plan and offer (a non-empty list of pricing phases). An answer for an older
 * load (reqId), another session or a closed presenter is dropped.
 */
public final class HomeOfferCallback implements ResultCallback2 {
    public final HomeOfferPresenter presenter;
    public final long reqId;
    public final Identity identity;
    public final HomeOfferUiModel model;
    public final boolean staged;
    public final HomeOffer response;

    public HomeOfferCallback(HomeOfferPresenter presenter, long reqId, Identity identity, HomeOfferUiModel model, boolean staged, HomeOffer response) {
        this.presenter = presenter;
        this.reqId = reqId;
        this.identity = identity;
        this.model = model;
        this.staged = staged;
        this.response = response;
    }

    @Override
    public void deliver(ItemList list) {
        HomeOfferPresenter presenter = this.presenter;
        if (presenter.closed || reqId != presenter.requestSeq || !identity.equals(Identity.fromSession())) {
            return;
        }
        presenter.pendingRequest = null;
        if (list == null || !list.hasItems()) {
            presenter.suppress(model, "price_unavailable");
            // A staged offer that is not sold gives way to the plain response, which later loads
            // then keep.
            if (staged) {
                presenter.homeOfferStore.gate.consumed = true;
            }
            if (!presenter.promoteFallbackOffer()) {
                presenter.currentOffer = null;
                presenter.refreshUi();
            }
            return;
        }
        presenter.uiModel = model;
        presenter.refreshUi();
    }
}
