package pay.model;

/**
 * Posted on the event bus when a full-screen ad has been dismissed or failed to show, so its slot
 * can be loaded again.
 */
public final class AdLoadedEvent {
}
