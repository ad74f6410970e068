package app.glue;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import app.server.NamedIdentitySet;
import app.vpn.crypto.HttpRequestBuilder;

/**
 * Keeps one ping request per server key for the location screen. pending holds the group of
 * servers waiting on each running request, published the server whose result was taken for each
 * finished key. keyFunction gives a server's key, skipFilter tells which servers need no request,
 * and callback copies a published result onto another server of the same key. Callers hold this
 * object's lock while they use the maps.
 */
public final class RequestDeduplicator {
    public final Function keyFunction;
    public final Predicate skipFilter;
    public final BiConsumer callback;
    public final LinkedHashMap pending = new LinkedHashMap();
    public final LinkedHashMap published = new LinkedHashMap();
    public boolean closed;

    public RequestDeduplicator(Function keyFunction, Predicate skipFilter, BiConsumer callback) {
        this.keyFunction = keyFunction;
        this.skipFilter = skipFilter;
        this.callback = callback;
    }

    /**
     * Drops the groups of a request that will not run, so a later update can start them again. A
     * group already replaced under its key is left alone.
     */
    public synchronized void release(HttpRequestBuilder request) {
        for (Object value : ((IdentityHashMap) request.serverMap).values()) {
            NamedIdentitySet group = (NamedIdentitySet) value;
            if (pending.get(group.name) == group) {
                pending.remove(group.name);
            }
        }
    }
}
