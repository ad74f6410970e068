/*
 * Runnable that builds a one-line description of the given server together with the service
 * diagnostics, reads the current and error states, and then calls stateChanged on every registered
 * listener.
 */
package org.strongswan.android.logic;

import com.fenrivel.haloswan.ui.model.HaloServer;

import java.util.Objects;


/**
 * 通知监听者连接状态变更
 */
public final class StatusNotifier implements Runnable {
    public final VpnStateService service;
    public final HaloServer server;

    public StatusNotifier(VpnStateService vpnStateService, HaloServer server) {
        this.service = vpnStateService;
        this.server = server;
    }

    @Override
    public final void run() {
        // Example: protocol index 0 in a queue of three gives " 协议序号:1/3", because the position is
        // shown 1-based. A null server gives an empty string.
        String svc = (server != null) ?
                server.serverIp + ", " + server.getShowName() +
                        (server.getCurrentProtocol() != null ? " 协议:" + server.getCurrentProtocol() : "") +
                        (server.supportedProtocolQueue != null && server.supportedProtocolQueue.size() > 0 ? " 协议序号:" + (server.currentProtocolIndex + 1) + "/" + server.supportedProtocolQueue.size() : "") +
                        VpnStateService.getDiagnostics() : "";

        CurrentConnectionHolder currentConnection = VpnStateService.currentConnection;

        Objects.toString(this.service.currentState);
        Objects.toString(this.service.errorState);
        // Listeners are called one after another, in the list's iteration order, on whatever
        // thread runs this task.
        for (StateListener listener : this.service.stateListeners) {
            listener.stateChanged();
        }
    }
}
