package org.strongswan.android.logic;

import com.fenrivel.haloswan.ui.model.HaloServer;

/** The server a session id is bound to. */
public final class SessionBinding {
    public final long sessionId;
    public final HaloServer server;

    public SessionBinding(long sessionId, HaloServer server) {
        this.sessionId = sessionId;
        this.server = server;
    }
}
