package app.remote2;

import java.util.ArrayList;

/**
 * Plain fields with no locking. The pendingHosts list starts empty and is never replaced.
 */
public final class RemoteRequestState {
    /**
     * The id of the latest attempt; each new attempt adds one.
     */
    public long startedAt;
    /**
     * Set while an attempt runs (the gate is closed).
     */
    public boolean finished;
    /**
     * The listeners waiting for the running attempt.
     */
    public final ArrayList pendingHosts = new ArrayList<>();
}
