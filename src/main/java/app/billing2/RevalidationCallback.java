/*
 * Turns one fetch outcome, reported through onSuccess or onError, into an OfferRequestCallback.
 * The result is checked against the generation and identity captured at creation and delivered to
 * a PriceQueryCallback through the repository's notifyCallback.
 */
package app.billing2;

import com.fenrivel.haloswan.pay.homeoffer.HomeOfferRepository.Status;

import app.ads.OfferRequestCallback;
import app.ui.handlers.PriceQueryCallback;

public final class RevalidationCallback implements ResultListener {
    public final HomeOfferRepository repository;
    public final long generation;
    public final Identity identity;
    public final PriceQueryCallback listener;
    /**
     * Guarded by the repository lock, so only the first of onSuccess or onError delivers a result.
     */
    public boolean done;

    public RevalidationCallback(HomeOfferRepository repository, long generation, Identity identity, PriceQueryCallback listener) {
        this.repository = repository;
        this.generation = generation;
        this.identity = identity;
        this.listener = listener;
    }

    @Override
    public void onSuccess(HomeOffer result) {
        complete(result, null);
    }

    @Override
    public void onError(Throwable error) {
        complete(null, error);
    }

    public final void complete(HomeOffer result, Throwable error) {
        OfferRequestCallback callback;
        synchronized (repository) {
            if (done) return;
            done = true;
            // An invalidate or a successful fetch since creation moves the generation on and turns
            // this result into STALE_IDENTITY.
            if (generation != repository.generation
                    || !identity.equals(Identity.fromSession())) {
                callback = OfferRequestCallback.ofStatus(
                        Status.STALE_IDENTITY);
            } else if (error != null || result == null) {
                if (error == null) new IllegalStateException("empty revalidation");
                callback = new OfferRequestCallback(
                        Status.FAILURE, null);
            } else {
                callback = new OfferRequestCallback(Status.SUCCESS, result);
                // Stamping the generation lets isFresh accept this result until the generation
                // changes.
                callback.requestId = generation;
            }
        }
        repository.notifyCallback(listener, callback);
    }
}
