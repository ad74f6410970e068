package app.matcher;

import com.fenrivel.haloswan.ui.model.HaloServer;

import org.strongswan.android.logic.CurrentConnectionHolder;

/** Whether a connection id and server name the connection that an owner holds. */
public final class ServerMatcher {

    /**
     * True when both ids are the same non-negative id and the servers have the same address and
     * current protocol.
     */
    public static boolean isSameTarget(long id, long ownerId, HaloServer server, HaloServer ownerServer) {
        return id >= 0L && id == ownerId && CurrentConnectionHolder.isSameServer(server, ownerServer);
    }
}
