package checkout;

/**
 * A paywall purchase attempt as the purchase reporter binds it to the paywall surface it was
 * started from: its ids and, once bound, the surface id and shape fingerprint (-1 while unbound).
 */
public final class PendingPurchase {
    public Object attemptId;
    public Object sessionId;
    public Object productId;
    public Object offerId;
    public Object placement;
    public Object source;
    public long flavor;
    public long boundSurfaceId = -1L;
    public int boundShapeFp;
    public boolean mismatched;
}
