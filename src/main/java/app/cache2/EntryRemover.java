/*
 * Removes a key from the token store's entries map, but only when the given entry matches this
 * remover's owner id and version.
 */
package app.cache2;

import app.tokens.TokenStateStore;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public final class EntryRemover implements BiConsumer<String, CacheEntry> {

    public final TokenStateStore cache;
    public final long id;
    public final long version;

    public EntryRemover(TokenStateStore cache, long id, long version) {
        this.cache = cache;
        this.id = id;
        this.version = version;
    }

    @Override
    public final void accept(String key, CacheEntry entry) {
        // The two-argument remove deletes the key only while it still maps to this same entry.
        // CacheEntry keeps Object equality, so an entry that has been replaced survives.
        if (entry.ownerId == this.id && entry.generation == this.version) {
            ((ConcurrentHashMap) this.cache.entries).remove(key, entry);
        }
    }
}
