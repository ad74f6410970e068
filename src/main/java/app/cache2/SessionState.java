/*
 * Holds a mutable session marker: an active flag, the current id and generation, and a shared id
 * counter. isCurrent accepts an id and generation only while the session is active and the
 * generation is positive.
 */
package app.cache2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicLong;

public final class SessionState {
    public static final AtomicLong idSequence = new AtomicLong();

    public boolean active;
    public long activeId;
    public long activeGeneration;
    public final HashSet pending = new HashSet();
    public final HashMap byKey = new HashMap();

    public final boolean isCurrent(long id, long generation) {
        return this.active && this.activeId == id && generation > 0L && this.activeGeneration == generation;
    }

}
