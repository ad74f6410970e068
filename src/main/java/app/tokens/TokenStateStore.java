package app.tokens;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Link state of each purchase token (app.cache2.CacheEntry: signed in, auth generation, epoch),
 * kept by PurchaseLinkService while a purchase is linked to the backend.
 */
public final class TokenStateStore {
    public final ConcurrentHashMap entries = new ConcurrentHashMap();
}
