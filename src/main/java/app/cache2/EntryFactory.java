/*
 * Builds the CacheEntry for a key from a fixed cacheable flag, owner id and version. It reuses the
 * existing entry when that entry already carries all three values.
 */
package app.cache2;

import java.util.function.BiFunction;

public final class EntryFactory implements BiFunction<String, CacheEntry, CacheEntry> {

    public final boolean cacheable;
    public final long id;
    public final long version;

    public EntryFactory(boolean cacheable, long id, long version) {
        this.cacheable = cacheable;
        this.id = id;
        this.version = version;
    }

    @Override
    public final CacheEntry apply(String key, CacheEntry existing) {
        boolean enabled = this.cacheable;
        long id = this.id;
        long version = this.version;
        // A null existing entry, or one that differs in any field, gets a fresh entry, so the
        // entry's identity changes only on a real mismatch.
        if (existing != null && existing.enabled == enabled && existing.ownerId == id && existing.generation == version) {
            return existing;
        }
        return new CacheEntry(key, enabled, id, version);
    }
}
