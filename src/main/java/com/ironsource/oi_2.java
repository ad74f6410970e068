package com.ironsource;

import app.ads.OfferRequestCallback;
import app.billing2.HomeOffer;
import app.billing2.HomeOfferRepository;
import app.billing2.Identity;
import app.billing2.OfferCallback;

import com.fenrivel.haloswan.pay.homeoffer.HomeOfferRepository.Status;

/**
 * Hands a home-offer result to its callback on the main thread (HomeOfferRepository.notifyCallback).
 * A success is stamped with the repository generation read at notify time, so isFresh accepts it
 * until the next fetch or invalidate; a success whose session identity changed before this runs is
 * delivered as STALE_IDENTITY.
 */
public final class oi_2 implements Runnable {
    public final HomeOfferRepository repository;
    public final OfferRequestCallback result;
    public final long stamp;
    public final Identity identity;
    public final OfferCallback callback;

    public oi_2(HomeOfferRepository repository, OfferRequestCallback result, long stamp, Identity identity, OfferCallback callback) {
        this.repository = repository;
        this.result = result;
        this.stamp = stamp;
        this.identity = identity;
        this.callback = callback;
    }

    @Override
    public void run() {
        OfferRequestCallback delivered = result;
        if (delivered.source == Status.SUCCESS) {
            if (identity == null || !identity.equals(Identity.fromSession())) {
                delivered = OfferRequestCallback.ofStatus(Status.STALE_IDENTITY);
            } else if (delivered.requestId < 0) {
                // A copy is stamped, so a result shared by several callbacks is never changed.
                delivered = new OfferRequestCallback(Status.SUCCESS, (HomeOffer) result.payload);
                delivered.requestId = stamp;
            }
        }
        callback.onResult(delivered);
    }
}
