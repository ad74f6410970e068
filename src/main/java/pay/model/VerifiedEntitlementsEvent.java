package pay.model;

/**
 * The backend confirmed the entitlement of a product: the auth generation it was read under and
 * the request (restore request id, or 0 for a purchase) it answers.
 */
public final class VerifiedEntitlementsEvent {
    public final boolean verified;
    public final long timestampMs;
    public final String productId;
    public final long sourceId;

    public VerifiedEntitlementsEvent(boolean verified, long timestampMs, String productId, long sourceId) {
        this.verified = verified;
        this.timestampMs = timestampMs;
        this.productId = productId;
        this.sourceId = sourceId;
    }
}
