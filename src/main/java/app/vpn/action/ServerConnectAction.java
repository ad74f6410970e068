package app.vpn.action;

import com.fenrivel.haloswan.ui.model.HaloServer;

/** Connect the given server, subject to permission prompts. */
public final class ServerConnectAction implements VpnAction {
    public final HaloServer server;

    /**
     * Only the server is kept; handleAction drops the action when it is null.
     */
    public ServerConnectAction(HaloServer server, String launchSource) {
        this.server = server;
    }
}
