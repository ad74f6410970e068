package app.ui.handlers;

/**
 * Immutable record of a request, its id and a type tag.
 */
public final class PendingOperation {
    public final int type;
    public final SubscriptionViewModel2 request;
    public final long id;

    public PendingOperation(SubscriptionViewModel2 request, long id, int type) {
        this.type = type;
        this.request = request;
        this.id = id;
    }
}
