package com.fenrivel.haloswan.pay.homeoffer;

import app.billing2.HomeOffer;

/**
 * Home offers count their shows per group: subscription recoveries apart from promotions.
 */
public final class HomeOfferDisplayPolicy {
    private HomeOfferDisplayPolicy() {
    }

    public enum Group {
        PROMOTION,
        RECOVERY
    }

    /**
     * The same split as HomeOfferUiModel.fromModel: a manage-subscription recovery or a promotion.
     */
    public static Group groupOf(HomeOffer offer) {
        return offer.isManageSubscriptionRecovery() ? Group.RECOVERY : Group.PROMOTION;
    }
}
