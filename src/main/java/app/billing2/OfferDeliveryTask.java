/*
 * Adapts a registered OfferSubscriber into an OfferCallback, so a broadcast result travels the
 * repository's usual notifyCallback path.
 */
package app.billing2;

import com.fenrivel.haloswan.pay.homeoffer.HomeOfferRepository.Status;

import app.ads.OfferRequestCallback;
import offerstate.OfferSubscriber;

public final class OfferDeliveryTask implements OfferCallback {
    public final HomeOfferRepository delegate;
    public final OfferSubscriber subscription;

    public OfferDeliveryTask(HomeOfferRepository repository, OfferSubscriber subscription) {
        this.delegate = repository;
        this.subscription = subscription;
    }

    @Override
    public void onResult(OfferRequestCallback result) {
        HomeOfferRepository repo = delegate;
        OfferSubscriber listener = subscription;
        synchronized (repo) {
            // The subscriber may be removed after queuing; this check decides that under the
            // repository lock.
            if (!repo.callbacks.contains(listener)) return;
        }
        // Only SUCCESS results are forwarded.
        if (result.source == Status.SUCCESS) {
            listener.callback.onResult(result);
        }
    }
}
