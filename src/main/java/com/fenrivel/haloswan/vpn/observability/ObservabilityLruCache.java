/*
 * A LinkedHashMap keyed by Long that drops its eldest entry after any insert pushing size past 32;
 * with accessOrder true, eldest means least recently accessed.
 */
package com.fenrivel.haloswan.vpn.observability;

import java.util.LinkedHashMap;
import java.util.Map;

class ObservabilityLruCache extends LinkedHashMap<Long, Object> {
    public ObservabilityLruCache(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry<Long, Object> eldest) {
        return size() > 32;
    }
}
