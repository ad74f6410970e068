package app.cache2;

/**
 * Pending entry tagged with an owner id and a generation; EntryRemover removes
 * it only when both match.
 */
public final class CacheEntry {
    public final String key;
    public final boolean enabled;
    public final long ownerId;
    public final long generation;

    /**
     * All fields are final, so changing any tag means building a new entry.
     */
    public CacheEntry(String key, boolean enabled, long ownerId, long generation) {
        this.key = key;
        this.enabled = enabled;
        this.ownerId = ownerId;
        this.generation = generation;
    }
}
