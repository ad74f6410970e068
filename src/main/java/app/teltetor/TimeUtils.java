package app.teltetor;

/**
 * When the server list was last requested, fetched or synced. Writers hold the class lock; the
 * fields are volatile for readers.
 */
public final class TimeUtils {
    /**
     * When the first non-silent request of the latest batch started, 0 before any.
     */
    public static volatile long lastRequestMs;
    /**
     * The newest time the server list was synced (fetched, or cached by a fetch), 0 before any.
     */
    public static volatile long lastSync;
    public static volatile long lastFailureMs;
    /**
     * How long the latest failed fetch took, from its request to its failure.
     */
    public static volatile long lastFailureCostMs;
    /**
     * Whether the latest fetch failed.
     */
    public static volatile boolean loadFailed;

    private TimeUtils() {
    }

    public static synchronized void markRequest(long startedAt, long now) {
        lastRequestMs = startedAt > 0L ? startedAt : now;
    }

    public static synchronized void markFailure(long startedAt, long now) {
        lastFailureMs = now;
        lastFailureCostMs = startedAt > 0L ? Math.max(0L, now - startedAt) : 0L;
        loadFailed = true;
    }

    public static synchronized void markSuccess(long now) {
        loadFailed = false;
        if (now > lastSync) {
            lastSync = now;
        }
    }

    public static long getLastSyncTime() {
        return lastSync;
    }

    /**
     * A sync is expected once the app has requested the server list in this process.
     */
    public static boolean isSyncEnabled() {
        return lastRequestMs > 0L;
    }

    public static boolean hasLoadFailed() {
        return loadFailed;
    }

    /**
     * Whether a value captured with a request (an auth generation, or an account id, which is the
     * generation it was read under) still equals the current one.
     */
    public static boolean isSameGeneration(long captured, long current) {
        return captured == current;
    }

    /**
     * A text as shown: without surrounding blanks, "" for null.
     */
    public static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
