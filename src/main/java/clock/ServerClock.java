package clock;

/**
 * A server time reading (ms) paired with the elapsedRealtime it was taken at, so the server time
 * of a later moment is serverTime plus the elapsed time since syncElapsed.
 */
public final class ServerClock {
    /**
     * The reading from the latest /api/device/ answer (DeviceCallback), null before one arrives.
     */
    public static volatile ServerClock latest;

    public final long serverTime;
    public final long syncElapsed;

    public ServerClock(long serverTime, long syncElapsed) {
        this.serverTime = serverTime;
        this.syncElapsed = syncElapsed;
    }
}
