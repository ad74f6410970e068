package app.billing;

/**
 * The paywall purchase attempt whose Play outcome is reported once: its ids, where it started and
 * the session (auth generation and billing client generation) it belongs to.
 */
public final class PurchaseResponseHandler {
    public final String attemptId;
    public final String productId;
    public final String basePlanId;
    public final String offerId;
    public final String lifecycle;
    public final String sourceSurface;
    public final long startedAt;
    public final long sessionId;
    public final int sessionVersion;
    /** Response code of the billing flow launch; 0 until launched. */
    public int launchCode;
    public boolean reported;

    public PurchaseResponseHandler(String attemptId, String productId, String basePlanId, String offerId,
                                   String lifecycle, String sourceSurface, long startedAt, long sessionId,
                                   int sessionVersion) {
        this.attemptId = attemptId;
        this.productId = productId;
        this.basePlanId = basePlanId;
        this.offerId = offerId;
        this.lifecycle = lifecycle;
        this.sourceSurface = sourceSurface;
        this.startedAt = startedAt;
        this.sessionId = sessionId;
        this.sessionVersion = sessionVersion;
    }
}
