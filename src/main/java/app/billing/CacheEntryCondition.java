package app.billing;

import checkout.CacheEntry;

import java.util.function.BooleanSupplier;

/** True while the entry is the current subscription and the expiry check passes. */
public final class CacheEntryCondition implements BooleanSupplier {
    public final CheckoutStore cache; public final CacheEntry entry; public final StaleCheck expiryCheck;

    public CacheEntryCondition(final CheckoutStore cache, final CacheEntry entry, final StaleCheck expiryCheck) {
        this.cache = cache; this.entry = entry; this.expiryCheck = expiryCheck;
    }

    @Override
    public final boolean getAsBoolean() { return cache.isCurrentSubscription(entry) && expiryCheck.getAsBoolean(); }
}
