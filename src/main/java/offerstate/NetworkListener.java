package offerstate;

import com.fenrivel.haloswan.ui.homeoffer.HomeOfferPresenter;

/**
 * Work of a home-offer presenter posted to the main thread, chosen by kind: 0 redraws the banners
 * (the presenter's refresh task), 1 runs when the default network comes back (NetworkWatcher) and
 * asks for the offer again.
 */
public final class NetworkListener implements Runnable {
    public final HomeOfferPresenter presenter;
    public final int kind;

    public NetworkListener(HomeOfferPresenter presenter, int kind) {
        this.presenter = presenter;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                presenter.refreshUi();
                return;
            default:
                presenter.requestOffer();
                presenter.scheduleRefresh();
                return;
        }
    }
}
