package pay.model;

/**
 * A purchase link the backend refused because another account owns the purchase (409).
 */
public final class LinkConflict {
    public final long accountId;
    public final long generation;
    public final String productId;
    public final String ownerName;

    public LinkConflict(long accountId, long generation, String productId, String ownerName) {
        this.accountId = accountId;
        this.generation = generation;
        this.productId = productId;
        this.ownerName = ownerName;
    }
}
