/*
 * Immutable holder pairing a transaction id with its checkout status. Both fields are final and
 * accepted without checks, so either may be null.
 */
package pay.model;

import com.fenrivel.haloswan.eventbus.HomeOfferCheckoutResultEvent;

public final class CheckoutResult {

    public final String transactionId;
    public final HomeOfferCheckoutResultEvent.Status status;

    public CheckoutResult(final String transactionId,
                          final HomeOfferCheckoutResultEvent.Status status) {
        this.transactionId = transactionId;
        this.status = status;
    }
}
