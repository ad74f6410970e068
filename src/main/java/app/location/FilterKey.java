/*
 * Pairs a display name with a lookup key built from the name, the normalized ip, a "|" and the
 * normalized serverKey, with no separator between name and ip.
 */
package app.location;

import java.util.HashSet;

import app.device.QueryCallback;

public final class FilterKey {
    public final HashSet seenKeys = new HashSet();
    public final String key;
    public final String name;

    public FilterKey(String name, String ip, String serverKey) {
        this.name = name;
        this.key = new StringBuilder(name).append(QueryCallback.normalize(ip)).append("|").append(QueryCallback.normalize(serverKey)).toString();
    }
}
