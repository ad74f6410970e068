package events;

/**
 * One step run when an in-app message check ends (InAppMessageTask, InAppMessageResponseHandler):
 * the listener that always runs once at the end, or the callback run when Play updated the
 * subscription.
 */
public interface SuccessCallback {
    void run();
}
