package com.bumptech.glide;

import android.os.Bundle;

import java.util.Map;

import app.billing2.PurchaseRequest;
import app.callbacks.VpnAnalytics;
import app.offer.state.OfferStateStore;

/**
 * Home-offer purchase analytics: the outcome of an offer launch and the Play answers to a claimed
 * offer request.
 */
public final class d_2 {

    /** Reports a home-offer purchase event for the request, with the reason and the Play code. */
    public static void p(String event, PurchaseRequest request, String reason, int code) {
        Bundle bundle = new Bundle();
        bundle.putString("source_surface", "HOME_OFFER");
        bundle.putString("storefront", "google_play");
        bundle.putString("request_id", request.requestId);
        bundle.putString("play_product_id", request.targetProductId);
        bundle.putString("play_base_plan_id", request.googleBasePlanId);
        bundle.putString("play_offer_id", request.googleOfferId);
        bundle.putString("offer_tag", request.offerTag);
        bundle.putString("promotion_id", request.promotionId);
        bundle.putString("episode_key", request.episodeId);
        bundle.putString("reason", reason);
        bundle.putLong("billing_code", code);
        VpnAnalytics.logPurchaseEvent(bundle, event);
    }

    /**
     * Ends the launch's analytics with its final state; a failure is reported once with the stage
     * and code the store recorded, LAUNCHED and HANDED_OFF report nothing.
     */
    public static void z(OfferStateStore store, String state) {
        Map params = store.buildFailureParams(state);
        if (params.isEmpty()) {
            return;
        }
        Bundle bundle = new Bundle();
        for (Object key : params.keySet()) {
            Object value = params.get(key);
            if (value instanceof Long) {
                bundle.putLong((String) key, (Long) value);
            } else {
                bundle.putString((String) key, String.valueOf(value));
            }
        }
        VpnAnalytics.logPurchaseEvent(bundle, "CANCELLED".equals(state) || "ABANDONED".equals(state)
                ? "vpn_in_app_purchase_cancelled" : "vpn_in_app_purchase_fail");
    }
}
