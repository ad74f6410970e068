/*
 * Tracks live requests for each Context. Every access holds the lock object registry.primary.
 * registry.secondary maps each context to the set of its requests, matching contexts by identity
 * rather than equals, and registry.tertiary holds contexts that accept no new requests.
 */
package app.http.request;

import android.content.Context;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

import app.callbacks.FunctionDispatcher;
import app.network.MediaDecoderAdapter;

public abstract class RequestRegistry {
    public static final MediaDecoderAdapter registry = new MediaDecoderAdapter(10);

    /**
     * Returns true when the request is in its context's set, including when it was already there.
     * It returns false and adds nothing if the context is closed.
     */
    public static boolean register(RequestCall requestCall) {
        Context context = requestCall.context;
        MediaDecoderAdapter mediaDecoderAdapter = registry;
        boolean registered;
        synchronized (mediaDecoderAdapter.primary) {
            // Contexts in the closed set accept no new requests
            if (((Set) mediaDecoderAdapter.tertiary).contains(context)) {
                registered = false;
            } else {
                ((HashSet) ((IdentityHashMap) mediaDecoderAdapter.secondary).computeIfAbsent(context, new FunctionDispatcher(20))).add(requestCall);
                registered = true;
            }
        }
        synchronized (mediaDecoderAdapter.primary) {
            Set set = (Set) ((IdentityHashMap) mediaDecoderAdapter.secondary).get(context);
            if (set != null) {
                set.size();
            }
        }
        return registered;
    }

    /**
     * Removing a request that is not present does nothing. A context whose set becomes empty is
     * dropped from the map.
     */
    public static void unregister(RequestCall requestCall) {
        MediaDecoderAdapter mediaDecoderAdapter = registry;
        Context context = requestCall.context;
        synchronized (mediaDecoderAdapter.primary) {
            HashSet hashSet = (HashSet) ((IdentityHashMap) mediaDecoderAdapter.secondary).get(context);
            if (hashSet != null) {
                hashSet.remove(requestCall);
                if (hashSet.isEmpty()) {
                    ((IdentityHashMap) mediaDecoderAdapter.secondary).remove(context);
                }
            }
        }
    }
}
