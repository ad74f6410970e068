package app.tracking;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicLong;

/** The restore request a subscription page is running: its account, id, and the tokens and events seen for it. */
public final class RestoreTracker {
    /** Shared by all pages, so a restore id of one page never matches another. */
    public static final AtomicLong counter = new AtomicLong();

    public boolean active;
    public long accountId;
    public long requestId;
    public final HashSet<String> tokens = new HashSet<>();
    public final ArrayList<Object> events = new ArrayList<>();

    /** True while the restore runs for this account under this request id. */
    public boolean matches(long accountId, long requestId) {
        return active && this.accountId == accountId && this.requestId == requestId;
    }

    /**
     * Whether an event (its auth generation and request id) answers the page's flow: a restore
     * event must carry the restore request id, a purchase event a request id of zero or less.
     */
    public static boolean matchesRequest(long eventGeneration, long accountId, long eventRequestId,
            boolean restore, long expectedRequestId) {
        if (eventGeneration != accountId) {
            return false;
        }
        return restore ? expectedRequestId > 0L && eventRequestId == expectedRequestId : eventRequestId <= 0L;
    }
}
