/*
 * Immutable pairing of an InetAddress with a boolean flag, both fixed at construction and exposed
 * as public final fields.
 */
package app.callbacks;

import java.net.InetAddress;

public final class ResolvedAddress {
    public final InetAddress address;
    public final boolean fromCache;

    public ResolvedAddress(InetAddress address, boolean fromCache) {
        this.address = address;
        this.fromCache = fromCache;
    }
}
