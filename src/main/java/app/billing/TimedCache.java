/*
 * Keeps a set whose contents hold only for one clock reading. refresh empties the set whenever the
 * ClockSource value differs from the last one seen. hasEntries and clear call refresh first under
 * the instance lock. DEFAULT reads ClockSource id 0, the auth generation, so a generation change
 * empties it.
 */
package app.billing;

import java.util.HashSet;

public final class TimedCache
{
    public static final TimedCache DEFAULT;
    public final ClockSource clock;
    public long lastTick;
    public final HashSet entries;

    static {
        DEFAULT = new TimedCache(new ClockSource(0));
    }

    public TimedCache(final ClockSource clock) {
        this.lastTick = Long.MIN_VALUE;
        this.entries = new HashSet();
        this.clock = clock;
    }

    public final synchronized boolean hasEntries() {
        this.refresh();
        return !this.entries.isEmpty();
    }

    public final synchronized void clear() {
        this.refresh();
        this.entries.clear();
    }

    public final void refresh() {
        final long asLong = this.clock.getAsLong();
        if (this.lastTick != asLong) {
            this.lastTick = asLong;
            this.entries.clear();
        }
    }
}
