/*
 * Immutable holder pairing a SubscriptionViewModel2 with a request id and an attempt number; it
 * has no behavior of its own.
 */
package app.ui.handlers;

public final class RetryToken {
    public final SubscriptionViewModel2 owner;
    public final long requestId;
    public final long attempt;

    public RetryToken(SubscriptionViewModel2 viewModel, long requestId, long attempt) {
        this.owner = viewModel;
        this.requestId = requestId;
        this.attempt = attempt;
    }
}
