package app.vpn.server;

import java.util.function.Predicate;

/**
 * Mode 0 tests a CacheKey's expiry against threshold; the other mode (a library lambda) stands in
 * leftout/app/vpn/server/ExpiryFilter.java.
 */
public final class ExpiryFilter implements Predicate {
    public final int mode;
    public final long threshold;

    public ExpiryFilter(long threshold, int mode) {
        this.mode = mode;
        this.threshold = threshold;
    }

    @Override
    public final boolean test(Object object) {
        switch (mode) {
            case 0:
                // The bound is inclusive, so a key expiring exactly at threshold also matches.
                return ((CacheKey) object).expiry <= threshold;
        }
        throw new UnsupportedOperationException("mode " + mode);
    }
}
