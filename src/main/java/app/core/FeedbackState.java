/*
 * Mutable record of one feedback entry: its reason, message, submission flag and timestamp.
 */
package app.core;

import com.fenrivel.haloswan.pay.SubscriptionFeedbackState;

import java.io.Serializable;

public final class FeedbackState {
    public Serializable reason;
    public long timestamp;
    public Object message;
    public boolean submitted;

    /**
     * The Kind key is stored in the Serializable reason field.
     */
    public FeedbackState(SubscriptionFeedbackState.Kind key, String message, boolean submitted, long timestamp) {
        this.reason = key;
        this.message = message;
        this.submitted = submitted;
        this.timestamp = timestamp;
    }

    /**
     * Returns the record to its empty form: timestamp -1, no reason or message, not submitted.
     */
    public synchronized void reset() {
        this.timestamp = -1;
        this.reason = null;
        this.message = null;
        this.submitted = false;
    }

    public FeedbackState() {
    }
}
