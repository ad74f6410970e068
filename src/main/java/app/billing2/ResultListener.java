package app.billing2;

/**
 * Callback for Home Offer requests.
 */
public interface ResultListener {

    /**
     * Called with the fetched offer.
     */
    void onSuccess(HomeOffer result);

    /**
     * Called when fetching the offer fails.
     */
    void onError(Throwable error);
}
