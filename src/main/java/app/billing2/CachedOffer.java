/*
 * Pairs a fetched HomeOffer with the wall-clock millisecond time it was cached.
 */
package app.billing2;

public final class CachedOffer {
    public final HomeOffer offer;
    public final long cachedAtMs;

    public CachedOffer(HomeOffer offer, long cachedAtMs) {
        this.offer = offer;
        this.cachedAtMs = cachedAtMs;
    }
}
