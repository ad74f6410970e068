package pay.model;

/**
 * An entitlement poll after a link finished for the auth generation; consumed tells whether the
 * link it waited for is done.
 */
public final class EntitlementsPolled {
    public final String linkId;
    public final long generation;
    public final boolean consumed;

    public EntitlementsPolled(String linkId, long generation, boolean consumed) {
        this.linkId = linkId;
        this.generation = generation;
        this.consumed = consumed;
    }
}
