package pay.model;

/**
 * A purchase linked on the backend; result is the link's epoch (0 or less for a purchase, the
 * restore request id for a restore).
 */
public final class LinkSucceeded {
    public final long accountId;
    public final String productId;
    public final long result;

    public LinkSucceeded(long accountId, String productId, long result) {
        this.accountId = accountId;
        this.productId = productId;
        this.result = result;
    }
}
