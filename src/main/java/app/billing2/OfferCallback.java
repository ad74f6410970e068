/*
 * Receives one OfferRequestCallback result from HomeOfferRepository.notifyCallback.
 */
package app.billing2;

import app.ads.OfferRequestCallback;

public interface OfferCallback {
    void onResult(OfferRequestCallback result);
}
