/*
 * Immutable pair of an attribution status and the offer Identity it refers to. Both are set once
 * in the constructor and stored as given, including null.
 */
package pay.model;

import app.billing2.Identity;

import com.fenrivel.haloswan.pay.homeoffer.HomeOfferAttributionStatus;

public final class AttributionResult {

    public final HomeOfferAttributionStatus status;
    public final Identity offer;

    public AttributionResult(final HomeOfferAttributionStatus status,
                              final Identity offer) {
        this.status = status;
        this.offer = offer;
    }
}
