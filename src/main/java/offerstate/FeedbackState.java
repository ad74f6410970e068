package offerstate;

import com.fenrivel.haloswan.ui.homeoffer.HomeOfferFeedbackState;

/**
 * Where a home-offer purchase stands for the main screen: its phase, the purchase request it
 * belongs to, when it was first shown and (ACTIVE only) until when the pending banner keeps it.
 */
public final class FeedbackState {
    public HomeOfferFeedbackState.Phase phase = HomeOfferFeedbackState.Phase.NONE;
    public String requestId;
    /** elapsedRealtime deadline of an ACTIVE phase; 0 until the presenter first sees it. */
    public long expiresAt;
    /** elapsedRealtime of the first pass that showed this phase; 0 while not shown. */
    public long shownAt;

    /** Records the first showing of a phase other than NONE. */
    public synchronized void markShown(long now) {
        if (phase != HomeOfferFeedbackState.Phase.NONE && shownAt == 0L) {
            shownAt = now;
        }
    }

    /** Back to NONE with no request. */
    public synchronized void reset() {
        phase = HomeOfferFeedbackState.Phase.NONE;
        requestId = null;
        expiresAt = 0L;
        shownAt = 0L;
    }
}
