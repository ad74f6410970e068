/*
 * A LinkedHashMap keyed by String that drops its eldest entry after any insert pushing size past
 * 64; with accessOrder true, eldest means least recently accessed.
 */
package com.fenrivel.haloswan.vpn.transport;

import java.util.LinkedHashMap;
import java.util.Map;

class TransportProfileCache extends LinkedHashMap<String, Object> {
    public TransportProfileCache(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
        return size() > 64;
    }
}
