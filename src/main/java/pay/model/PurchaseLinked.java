package pay.model;

/**
 * A purchase link was sent and accepted for the auth generation; linkId names the link.
 */
public final class PurchaseLinked {
    public final String linkId;
    public final long generation;

    public PurchaseLinked(String linkId, long generation) {
        this.linkId = linkId;
        this.generation = generation;
    }
}
