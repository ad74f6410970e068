package pay.model;

/**
 * A purchase linked during a restore: the auth generation it was linked under, the product, the
 * restore request id and whether the link was made signed in.
 */
public final class RestoreLinkSucceeded {
    public final long linkedAt;
    public final String productId;
    public final long token;
    public final boolean signedIn;

    public RestoreLinkSucceeded(long linkedAt, String productId, long token, boolean signedIn) {
        this.linkedAt = linkedAt;
        this.productId = productId;
        this.token = token;
        this.signedIn = signedIn;
    }
}
