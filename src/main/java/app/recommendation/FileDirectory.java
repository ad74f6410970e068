/*
 * Reads a Home Offer's recommendation into immutable string fields, one JSON key per field;
 * nothing beyond strings is parsed.
 */
package app.recommendation;

import org.json.JSONObject;

import app.billing2.HomeOffer;

/** The plan a Home Offer recommends, read from its "recommendation" object. */
public final class FileDirectory {
    public final String planId;
    public final String productId;
    public final String priceText;
    public final String currencyCode;
    public final String billingPeriod;
    public final String replacementKind;
    public final String blockReason;

    /**
     * json must be the recommendation object itself. Each field takes what
     * HomeOffer.optNonBlankString gives for the key on its line, and that key, not the field's
     * name, decides the value.
     */
    public FileDirectory(JSONObject json) {
        this.planId = HomeOffer.optNonBlankString(json, "googleProductId");
        this.productId = HomeOffer.optNonBlankString(json, "googleBasePlanId");
        this.priceText = HomeOffer.optNonBlankString(json, "googleOfferId");
        this.currencyCode = HomeOffer.optNonBlankString(json, "offerTag");
        this.billingPeriod = HomeOffer.optNonBlankString(json, "promotionId");
        this.replacementKind = HomeOffer.optNonBlankString(json, "recommendationType");
        this.blockReason = HomeOffer.optNonBlankString(json, "blockReason");
    }
}
