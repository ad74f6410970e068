package app.pendinglink;

/** A purchase link waiting to be sent to the backend, as kept in the offline queue. */
public final class PendingLink {
    public String purchaseToken;
    public String productId;
    public String externalId;
    public String packageName;
    public String offerTag;
    public String promotionId;
    public String episodeId;
    public String recommendationToken;
    public String googleBasePlanId;
    public String googleOfferId;
    public long createdAt;
    public boolean localOnly;
    public boolean restore;
}
