/*
 * Status of one server connection attempt. The atomic fields can be updated across threads without
 * a lock. The plain fields for the server, retries, request id and refresh flag have no
 * synchronization of their own. requestId starts at -1.
 */
package app.teltetor;

import com.fenrivel.haloswan.ui.model.HaloServer;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class ServerState {
    public final AtomicBoolean connecting = new AtomicBoolean(false);
    public final AtomicBoolean connected = new AtomicBoolean(false);
    public final AtomicInteger failureCount = new AtomicInteger(0);
    public final AtomicLong lastSuccessTime = new AtomicLong(0);
    public final AtomicLong lastAttemptTime = new AtomicLong(0);
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    public HaloServer server = null;
    public int retryCount;
    public long requestId = -1;
    public boolean refreshing;
}
