package app.pendinglink;

/**
 * Offer fields recorded for a purchase token (from its purchase request or the offline queue),
 * sent with its link request.
 */
public final class LinkInfo {
    public final String offerTag;
    public final String promotionId;
    public final String episodeId;
    public final String recommendationToken;
    public final String googleBasePlanId;
    public final String googleOfferId;

    public LinkInfo(String offerTag, String promotionId, String episodeId, String recommendationToken,
                    String googleBasePlanId, String googleOfferId) {
        this.offerTag = offerTag;
        this.promotionId = promotionId;
        this.episodeId = episodeId;
        this.recommendationToken = recommendationToken;
        this.googleBasePlanId = googleBasePlanId;
        this.googleOfferId = googleOfferId;
    }
}
