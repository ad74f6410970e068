package offerstate;

/** Posted on the EventBus when the home-offer purchase feedback (FeedbackStore) changes. */
public final class FeedbackEvent {
}
