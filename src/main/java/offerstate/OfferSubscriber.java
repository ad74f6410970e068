package offerstate;

import app.billing2.OfferCallback;

import com.fenrivel.haloswan.ui.homeoffer.HomeOfferPresenter;

/**
 * A presenter's registration with the HomeOfferRepository: every successful load is handed to the
 * presenter (OfferDeliveryTask), and an invalidate resets it (TaskDispatcher kind 6).
 */
public final class OfferSubscriber {
    public final HomeOfferPresenter presenter;
    public final OfferCallback callback;

    public OfferSubscriber(HomeOfferPresenter presenter) {
        this.presenter = presenter;
        this.callback = presenter::onOfferLoaded;
    }
}
