package app.vpn;

/** One stop of the Xray service (stopV2Ray): the connection it ends and the start id it stops. */
public final class StopRequest {
    public final long connectionId;
    public final int startId;

    public StopRequest(long connectionId, int startId) {
        this.connectionId = connectionId;
        this.startId = startId;
    }

    /** The stop in flight; only the result that belongs to it clears it. */
    public static final class Slot {
        public StopRequest current;

        public final boolean clearIfCurrent(StopRequest request) {
            if (request == null || current != request) {
                return false;
            }
            current = null;
            return true;
        }
    }
}
