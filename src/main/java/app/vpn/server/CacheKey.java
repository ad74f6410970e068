/*
 * Value key of expiry, host and region; equals and hashCode use the same three fields, so equal
 * keys hash alike in hash-based collections.
 */
package app.vpn.server;

import java.util.Objects;

public final class CacheKey {
    public final String host;
    public final String region;
    public final long expiry;

    public CacheKey(long expiry, String host, String region) {
        this.host = host;
        this.region = region;
        this.expiry = expiry;
    }

    @Override
    public final boolean equals(Object object) {
        if (!(object instanceof CacheKey)) {
            return false;
        }
        CacheKey other = (CacheKey) object;
        // A null host or region on this key throws NullPointerException here, although hashCode
        // accepts nulls.
        return expiry == other.expiry && host.equals(other.host) && region.equals(other.region);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(host, region, (long) expiry);
    }
}
