package offerstate;

import android.view.View;

import app.base.TypedHolder;
import app.billing2.HomeOffer;
import app.billing2.Identity;
import app.media.mp4.KeyValueStore;

import com.fenrivel.haloswan.pay.access.VpnAccessGrantManager;
import com.fenrivel.haloswan.ui.homeoffer.HomeOfferPresenter;
import com.fenrivel.haloswan.ui.homeoffer.HomeOfferUiModel;

import java.util.HashMap;
import java.util.HashSet;

import offerkey.OfferKey;

/**
 * Buttons of the main screen's home-offer banners, chosen by kind: 0 retries the entitlement check
 * (a forced grant request; the button stays disabled until the entitlements change), 1 closes the
 * entitlement-pending banner for the current purchase request, 2 closes the offer: its key is
 * kept as closed for the account and the close time is stored for the frequency rule
 * (home_offer_frequency), so the offer stays hidden as its repeat policy says.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final HomeOfferPresenter presenter;
    public final int kind;

    public ActionClickListener(HomeOfferPresenter presenter, int kind) {
        this.presenter = presenter;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        HomeOfferPresenter presenter = this.presenter;
        if (presenter.closed) {
            return;
        }
        switch (kind) {
            case 0:
                presenter.entitlementsStale = true;
                VpnAccessGrantManager.INSTANCE.requestGrant(true);
                presenter.scheduleRefresh();
                return;
            case 1:
                presenter.homeOfferStore.acknowledgedRequestId = presenter.feedbackStore.state.requestId;
                presenter.linkChecked = true;
                presenter.entitlementPendingView.setVisibility(View.GONE);
                presenter.scheduleRefresh();
                return;
            default: {
                HomeOfferUiModel model = presenter.uiModel;
                Identity key = presenter.lastOfferKey;
                HomeOffer offer = presenter.currentOffer;
                presenter.offerView.setVisibility(View.GONE);
                if (model == null || key == null || offer == null) {
                    return;
                }
                ((HashSet) presenter.homeOfferStore.keySets.dismissedKeys).add(key.toFullKey() + ":" + model.serialize());
                TypedHolder limiter = presenter.frequencyLimiter;
                synchronized (limiter) {
                    // A limiter whose storage failed records nothing.
                    if (!limiter.getInterface()) {
                        try {
                            OfferKey policy = OfferKey.of(offer);
                            String prefix = limiter.episodeGroupKey(key.toStorageKey(), model.userType, model.episodeId, policy.group);
                            HashMap<String, Long> updates = new HashMap<>();
                            updates.put(prefix + ".dismissed_ms", System.currentTimeMillis());
                            ((KeyValueStore) limiter.getContext()).putAll(updates);
                        } catch (RuntimeException e) {
                            limiter.disableOnError(e);
                        }
                    }
                }
                com.bumptech.glide.c_2.n("home_offer_dismissed", model, null);
                presenter.scheduleRefresh();
                return;
            }
        }
    }
}
